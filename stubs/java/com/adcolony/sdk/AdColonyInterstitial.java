/*
 * Stand-in for the AdColony SDK (an ad service is not rebuilt): a filled ad whose show plays to
 * its end and rewards the zone's reward listener on the main looper, then closes.
 */
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

public class AdColonyInterstitial {

    /** Only a test sets this: the viewer closes each ad before its end, which gives no reward. */
    public static boolean closedBeforeItsEnd = false;

    private final String zoneId;
    private final AdColonyInterstitialListener listener;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public boolean show() {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdColonyRewardListener rewardListener = AdColony.getRewardListener();
            if (rewardListener != null && !closedBeforeItsEnd) {
                rewardListener.onReward(new AdColonyReward(zoneId, true));
            }
            listener.onClosed(this);
        });
        return true;
    }
}
