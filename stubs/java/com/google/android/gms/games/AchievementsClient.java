/*
 * Stand-in for Google Play Games (a game service is not rebuilt): keeps each account's unlocked
 * achievements and steps in SharedPreferences; increment adds, setSteps keeps the higher.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stores flags and steps per account on the device; unlike Play Games, increment and setSteps
 * never cap steps or unlock the achievement on reaching its total.
 */
public class AchievementsClient {

    private final SharedPreferences achievements;

    AchievementsClient(Activity activity, GoogleSignInAccount account) {
        achievements = activity.getSharedPreferences("Achievements_" + account.getId(), Context.MODE_PRIVATE);
    }

    public void unlock(String id) {
        achievements.edit().putBoolean("unlocked_" + id, true).apply();
    }

    public void increment(String id, int numSteps) {
        achievements.edit().putInt("steps_" + id, getSteps(id) + numSteps).apply();
    }

    public void setSteps(String id, int numSteps) {
        achievements.edit().putInt("steps_" + id, Math.max(getSteps(id), numSteps)).apply();
    }

    public boolean isUnlocked(String id) {
        return achievements.getBoolean("unlocked_" + id, false);
    }

    public int getSteps(String id) {
        return achievements.getInt("steps_" + id, 0);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }
}
