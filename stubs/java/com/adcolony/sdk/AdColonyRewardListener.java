/*
 * Stand-in for the AdColony SDK (an ad service is not rebuilt): receives the reward of a watched
 * ad.
 */
package com.adcolony.sdk;

public interface AdColonyRewardListener {

    void onReward(AdColonyReward reward);
}
