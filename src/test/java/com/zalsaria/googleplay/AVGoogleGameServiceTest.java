/*
 * Drives the activity's Play Games service under Robolectric and checks two outputs: the messages
 * sent to Unity, collected in the static UnityPlayer.messages list, and the state of the games
 * clients for the signed-in account. Each test starts from a resumed activity whose sign-in screen
 * is already waiting, and answers it by cancelling or by picking an account.
 */
package com.zalsaria.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.unity3d.player.UnityPlayer;
import com.zalsaria.activities.AVUnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AVGoogleGameServiceTest {

    private ActivityController<AVUnityActivity> controller;
    private AVUnityActivity activity;
    private AVGoogleGameService service;

    @Before
    public void start() {
        // The list is static and outlives each test, so it is emptied before the activity is
        // built; otherwise indexes such as 2 to 7 would point at an earlier test's messages.
        UnityPlayer.messages.clear();
        controller = Robolectric.buildActivity(AVUnityActivity.class).setup();
        activity = controller.get();
        service = activity.gameService;
        // Running posted work here leaves the sign-in screen that was started while resuming
        // already recorded, so answerSignIn can pop it at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sign-in screen that the activity started: the person picks an account or cancels. */
    private void answerSignIn(boolean pickAccount) {
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());
        // Picking answers RESULT_OK with the account's data; cancelling answers RESULT_CANCELED
        // with no data.
        shadowOf(activity).receiveResult(signIn.intent, pickAccount ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                pickAccount ? GoogleSignIn.pickAccount(activity, new GoogleSignInAccount("p1", "Ann", Uri.parse("https://img.test/ann.png"), "token1")) : null);
    }

    /**
     * Idles first so a screen launched through posted work is recorded, then pops the next started
     * intent; if none was started, the field access fails.
     */
    private String startedAction() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent.getAction();
    }

    @Test
    public void signInThroughTheScreenThenSilentlyOnResume() throws InterruptedException {
        // The cancelled screen from resume gives SignInComplete false, and the explicit signIn
        // answered with an account gives true, in that order.
        answerSignIn(false);
        service.signIn();
        answerSignIn(true);
        assertEquals(Arrays.asList("AVGooglePlayInterface SignInComplete false", "AVGooglePlayInterface SignInComplete true"), UnityPlayer.messages);

        assertTrue(service.isSignedIn());
        service.checkForIdsExternal();
        // The profile answers are awaited with real sleeps, so this polls up to 250 times at 20 ms
        // (about 5 s) until seven messages are in. It idles the looper each time so that replies
        // posted to it run.
        for (int wait = 0; wait < 250 && UnityPlayer.messages.size() < 7; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After skipping the two sign-in messages, the five profile fields arrive in this order,
        // ending with the country code.
        assertEquals(Arrays.asList("AVGooglePlayInterface ReceivedProfileImage https://img.test/ann.png",
                "AVGooglePlayInterface ReceivedName Ann", "AVGooglePlayInterface ReceivedId p1",
                "AVGooglePlayInterface ReceivedAccessToken token1", "AVGooglePlayInterface ReceivedCountryCode US"),
                UnityPlayer.messages.subList(2, 7));

        // With an account now remembered, resuming signs in silently: an eighth message reports
        // true and no sign-in screen is started.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AVGooglePlayInterface SignInComplete true", UnityPlayer.messages.get(7));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void achievementsReachTheClientOnlyWhenSignedIn() {
        answerSignIn(false);
        service.unlockAchievement("early");
        service.signIn();
        answerSignIn(true);
        AchievementsClient achievements = Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
        assertFalse(achievements.isUnlocked("early"));

        service.unlockAchievement("first");
        // Steps add up: 3 + 0 + 2 = 5. setStepsAtLeast 4 leaves that 5 because 4 is lower, while
        // on the untouched more it sets 7.
        service.incrementAchievement("steps", 3);
        service.incrementAchievement("steps", 0);
        service.incrementAchievement("steps", 2);
        service.setStepsAtLeast("steps", 4);
        service.setStepsAtLeast("more", 7);
        assertTrue(achievements.isUnlocked("first"));
        assertEquals(5, achievements.getSteps("steps"));
        assertEquals(7, achievements.getSteps("more"));
        service.showAchievements();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", startedAction());

        // After sign-out, asking for the achievements screen starts no activity.
        service.signOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isSignedIn());
        service.unlockAchievement("late");
        service.showAchievements();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void leaderboardsTakePositiveScoresWhole() {
        service.signIn();
        answerSignIn(true);
        LeaderboardsClient leaderboards = Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
        // The float score is cut to whole points, so 12.9 gives 12. A score of 0 or below is not
        // posted, so lb2 reports -1 for no score.
        service.updateLeaderboard("lb1", 12.9f);
        service.updateLeaderboard("lb2", 0f);
        service.updateLeaderboard("lb2", -3f);
        assertEquals(12, leaderboards.getBestScore("lb1"));
        assertEquals(-1, leaderboards.getBestScore("lb2"));

        service.showLeaderboard("lb1");
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", startedAction());
        service.showLeaderboards();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", startedAction());
    }
}
