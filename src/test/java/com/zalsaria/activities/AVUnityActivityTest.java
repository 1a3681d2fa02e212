/*
 * Checks that setting up an AVUnityActivity leaves UnityPlayer.currentActivity pointing at that
 * very instance.
 */
package com.zalsaria.activities;

import static org.junit.Assert.assertSame;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AVUnityActivityTest {

    @Test
    public void startSetsUnityCurrentActivity() {
        AVUnityActivity activity = Robolectric.setupActivity(AVUnityActivity.class);
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
