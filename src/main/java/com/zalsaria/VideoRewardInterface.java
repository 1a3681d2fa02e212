package com.zalsaria;

/**
 * Rewarded video calls that Unity makes on its ad player.
 */
public interface VideoRewardInterface {

    void setUp(String appId, String zones);

    void showVideo(String videoId);

    boolean isVideoAvailable(String videoId);
}
