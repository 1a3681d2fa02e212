/*
 * Checks under Robolectric that the activity brings up a consent form ten seconds after it starts,
 * and that the choice made on it sets the static personalised-ads flag. The activity reads the
 * flag back after being recreated, a later choice replaces it, and the form can also be opened on
 * demand.
 */
package com.zalsaria.consent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;
import com.zalsaria.activities.AVUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AVConsentTest {

    /**
     * Advancing the paused main looper 9 s and then 1 s pins the form to the tenth second. shown
     * is static, so it is cleared first, or a form from an earlier launch would pass.
     */
    private static ConsentForm formShownAfterTenSeconds() {
        ConsentForm.shown = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(ConsentForm.shown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(ConsentForm.shown);
        return ConsentForm.shown;
    }

    @Test
    public void theChoiceOnTheFormIsStoredAndKeptAcrossARestart() {
        ActivityController<AVUnityActivity> controller = Robolectric.buildActivity(AVUnityActivity.class).setup();
        assertFalse(AVUnityActivity.getConsentForPersonalisedAds());
        formShownAfterTenSeconds().choose(ConsentStatus.PERSONALIZED, false);
        assertTrue(AVUnityActivity.getConsentForPersonalisedAds());

        controller.recreate();
        assertTrue(AVUnityActivity.getConsentForPersonalisedAds());
        formShownAfterTenSeconds().choose(ConsentStatus.NON_PERSONALIZED, false);
        assertFalse(AVUnityActivity.getConsentForPersonalisedAds());

        controller.get().consent.ShowForm();
        ConsentForm.shown.choose(ConsentStatus.UNKNOWN, false);
        assertFalse(AVUnityActivity.getConsentForPersonalisedAds());
    }
}
