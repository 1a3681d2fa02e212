/*
 * Stand-in for the AdColony SDK (an ad service is not rebuilt): a filled ad whose show plays to
 * its end and rewards the zone's reward listener on the main looper.
 */
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

public class AdColonyInterstitial {

    private final String zoneId;

    AdColonyInterstitial(String zoneId) {
        this.zoneId = zoneId;
    }

    public boolean show() {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdColonyRewardListener listener = AdColony.getRewardListener();
            if (listener != null) {
                listener.onReward(new AdColonyReward(zoneId, true));
            }
        });
        return true;
    }
}
