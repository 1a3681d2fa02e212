/*
 * Stand-in for Google Play Games (a game service is not rebuilt): keeps each account's best score
 * per leaderboard in SharedPreferences.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {

    private final SharedPreferences scores;

    LeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        scores = activity.getSharedPreferences("Leaderboards_" + account.getId(), Context.MODE_PRIVATE);
    }

    public void submitScore(String leaderboardId, long score) {
        if (!scores.contains(leaderboardId) || score > getBestScore(leaderboardId)) {
            scores.edit().putLong(leaderboardId, score).apply();
        }
    }

    /** The best score submitted, or -1 when none was. */
    public long getBestScore(String leaderboardId) {
        return scores.getLong(leaderboardId, -1);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }
}
