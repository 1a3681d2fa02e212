package com.zalsaria;

import android.content.Intent;

/**
 * Game service calls that Unity and the game's activity make: lifecycle, sign-in, achievements
 * and leaderboards.
 */
public interface GameServicesInterface {

    void onStart();

    void onStop();

    void onActivityResult(int request, int response, Intent data);

    boolean isSignedIn();

    void signIn();

    void signOut();

    void unlockAchievement(String id);

    void incrementAchievement(String id, int steps);

    void setStepsAtLeast(String id, int steps);

    void showAchievements();

    void updateLeaderboard(String leaderboardId, float score);

    void showLeaderboard(String leaderboardId);

    void showLeaderboards();
}
