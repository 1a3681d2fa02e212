/*
 * Tests AdColonyVideoPlayer running on an AVUnityActivity. They check the GDPR consent string that
 * AdColony receives and the messages sent to Unity. UnityPlayer.messages collects those messages
 * as "object method argument" strings.
 */
package com.zalsaria.adcolony;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.unity3d.player.UnityPlayer;
import com.zalsaria.activities.AVUnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdColonyVideoPlayerTest {

    private AdColonyVideoPlayer player;

    @Before
    public void start() {
        player = new AdColonyVideoPlayer(Robolectric.setupActivity(AVUnityActivity.class));
        // The message list is static, so it is cleared before each test.
        UnityPlayer.messages.clear();
    }

    @Test
    public void setUpPassesTheStoredConsent() {
        // Consent stored through the activity becomes "1" when given and "0" when not.
        AVUnityActivity.setConsentForPersonalisedAds(true);
        player.setUp("app1", "zoneA,zoneB");
        assertEquals("1", AdColony.getAppOptions().getGDPRConsentString());

        AVUnityActivity.setConsentForPersonalisedAds(false);
        player.setUp("app1", "zoneA,zoneB");
        assertEquals("0", AdColony.getAppOptions().getGDPRConsentString());
    }

    @Test
    public void showVideoRewardsAConfiguredZoneOnceAtATimeAndReportsNoFillForAnother() {
        player.setUp("app1", "zoneA,zoneB");
        player.showVideo("zoneB");
        // zoneA is asked for while zoneB is still showing, so only zoneB's completion is reported.
        player.showVideo("zoneA");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("AVAdColonyManager VideoComplete zoneB"), UnityPlayer.messages);

        // zoneC is not among the configured zones, so NoAdAvailable is sent with an empty
        // argument.
        player.showVideo("zoneC");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AVAdColonyManager NoAdAvailable ", UnityPlayer.messages.get(1));
    }

    @Test
    public void anAdClosedBeforeItsEndAllowsTheNextShow() {
        player.setUp("app1", "zoneA");
        // The ad closes early, so no VideoComplete is sent. The next show still plays and
        // completes.
        AdColonyInterstitial.closedBeforeItsEnd = true;
        player.showVideo("zoneA");
        shadowOf(Looper.getMainLooper()).idle();
        AdColonyInterstitial.closedBeforeItsEnd = false;
        player.showVideo("zoneA");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("AVAdColonyManager VideoComplete zoneA"), UnityPlayer.messages);
    }
}
