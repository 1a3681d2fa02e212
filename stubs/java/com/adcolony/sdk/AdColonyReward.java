/*
 * Stand-in for the AdColony SDK (an ad service is not rebuilt): the reward of a watched ad; the
 * zone's id stands for the reward name that the ad service would configure.
 */
package com.adcolony.sdk;

public class AdColonyReward {

    private final String zoneId;
    private final boolean success;

    AdColonyReward(String zoneId, boolean success) {
        this.zoneId = zoneId;
        this.success = success;
    }

    public boolean success() {
        return success;
    }

    public String getRewardName() {
        return zoneId;
    }

    @Override
    public String toString() {
        return "AdColonyReward{zone=" + zoneId + ", success=" + success + "}";
    }
}
