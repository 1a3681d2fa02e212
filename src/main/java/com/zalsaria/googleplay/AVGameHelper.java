/*
 * Wraps Google Sign-In and the Play Games achievement and leaderboard clients for one Activity.
 * The constructor builds a games sign-in client that also requests the account id and an ID token
 * for serverClientId. onResume tries a silent sign-in and falls back to the interactive sign-in
 * intent, whose result must be fed back through onActivityResult. Both paths end in onConnected or
 * a failure, which notifyListener passes to the GameHelperListener as onSignInSucceeded or
 * onSignInFailed. Achievement and leaderboard calls use the account GoogleSignIn last signed in
 * for this Activity, not the signedInAccount field.
 */
package com.zalsaria.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class AVGameHelper {

    /**
     * Activity used as context for the Google clients, as the lifecycle owner of task listeners,
     * and to start the sign-in and Play Games screens.
     */
    Activity act;
    GameHelper.GameHelperListener mListener = null;

    /**
     * Request code that onActivityResult matches to recognise the sign-in result.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request codes for the achievements and leaderboard screens; onActivityResult ignores their
     * results.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;

    // Unused Calls
    private static final int RC_UNUSED = 5001;

    GoogleSignInClient mGoogleSignInClient;

    /**
     * Passed to requestIdToken, so signed-in accounts carry an ID token issued for this client id.
     */
    private final String serverClientId = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    public AVGameHelper(Activity act, GameHelper.GameHelperListener listener)
    {
        // Copy the reference to the listener
        mListener = listener;
        this.act = act;


        mGoogleSignInClient = GoogleSignIn.getClient(act, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestId()
                .requestIdToken(serverClientId)
                .build());
    }


    /**
     * Cleared when a silent sign-in fails and set again by onConnected, so after one failure later
     * resumes neither retry silently nor reopen the sign-in UI until a sign-in succeeds.
     */
    private boolean canSilent = true;
    private void signInSilently() {
        if(canSilent) {

            mGoogleSignInClient.silentSignIn()
                    .addOnCompleteListener(act,
                            new OnCompleteListener<GoogleSignInAccount>() {
                                @Override
                                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                                    // Success stores the account and reports a connection; failure
                                    // switches to the interactive sign-in flow.
                                    if (task.isSuccessful()) {
                                        // The signed in account is stored in the task's result.
                                        signedInAccount = task.getResult();
                                        onConnected(task.getResult());
                                    } else {
                                        // Player will need to sign-in explicitly using via UI
                                        canSilent = false;

                                        // Opens the sign-in UI at once; its result comes back
                                        // through onActivityResult with RC_SIGN_IN.
                                        startSignInIntent();
                                    }
                                }
                            });
        }
    }

    public boolean isSignedIn()
    {
        // Checks the account cached by GoogleSignIn, not the signedInAccount field, so it can
        // report true before onConnected has run in this session.
        return GoogleSignIn.getLastSignedInAccount(act) != null;
    }

    public void onResume()
    {
        signInSilently();
    }

    public void startSignInIntent()
    {

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result goes to the Activity's onActivityResult, which must forward it here for the
        // sign-in to complete.
        act.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Other request codes, including those of the achievement and leaderboard screens, are
        // ignored.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            if (result != null && result.isSuccess()) {

                // The signed in account is stored in the result.
                signedInAccount = result.getSignInAccount();
                onConnected(signedInAccount);
            } else {
                // The message falls back to "Sign in error" when there is no result or its status
                // message is null or empty.
                String message = "";
                if(result != null) {
                     message = result.getStatus()
                            .getStatusMessage();
                }
                if (message == null || message.isEmpty()) {
                    message = "Sign in error";
                }

                System.out.println("AV GOOGLE PLAY ERROR " + message);
                notifyListener(false);
            }
        }
    }

    /**
     * Sign out the current user (log out from Google).
     *
     */
    public void signOut() {
        Log.d("AV PLAY", "signOut()");

        // Returns without calling onDisconnected when GoogleSignIn has no cached account, so
        // signedInAccount is left as it is.
        if (!isSignedIn()) {
            Log.w("AV PLAY", "signOut() called, but was not signed in!");
            return;
        }

        mGoogleSignInClient.signOut().addOnCompleteListener(act,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        boolean successful = task.isSuccessful();
                        Log.d("AV PLAY", "signOut(): " + (successful ? "success" : "failed"));

                        // Runs whether or not the sign-out succeeded, so the local account is
                        // dropped even on failure.
                        onDisconnected();
                    }
                });
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount)
    {
        Log.d("AV PLAY", "onConnected(): connected to Google APIs");
        // Re-enables silent sign-in for later resumes.
        canSilent = true;

        notifyListener(true);
    }

    private void onDisconnected()
    {
        Log.d("AV PLAY", "onDisconnected()");
        // The signed-out player's account is no longer sent to Unity.
        signedInAccount = null;

    }

    /**
     * Account from the last successful sign-in, or null before one and after a sign-out completes;
     * AVGoogleGameService reads its id, name, photo and ID token from here.
     */
    private GoogleSignInAccount signedInAccount;
    public GoogleSignInAccount getSignedInAccount()
    {
        return signedInAccount;
    }

    public void UnlockAchievement(String achievementId)
    {
        // Each achievement and leaderboard call builds a fresh client from the last signed-in
        // account and does not check the returned task's result.
        Games.getAchievementsClient(act, GoogleSignIn.getLastSignedInAccount(act))
                .unlock(achievementId);
    }

    public void IncrementAchievement(String achievementId, int amount)
    {
        Games.getAchievementsClient(act,  GoogleSignIn.getLastSignedInAccount(act))
                .increment(achievementId, amount);
    }

    /**
     * setSteps only raises progress to at least the given count; it never lowers an achievement's
     * current steps.
     */
    public void SetSteps(String achievementId, int amount)
    {
        Games.getAchievementsClient(act, GoogleSignIn.getLastSignedInAccount(act))
                .setSteps(achievementId, amount);
    }

    public void ShowAchievements()
    {
        System.out.println("AV GOOGLE PLAY ACHIEVEMENTS");
        // The screen opens only when the intent task succeeds; a failed task does nothing.
        Games.getAchievementsClient(act, GoogleSignIn.getLastSignedInAccount(act))
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        act.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    }
                });
    }

    public void UpdateLeaderboard(String leaderboardId, long score)
    {
        // The score is submitted as a raw long in the leaderboard's own units.
        Games.getLeaderboardsClient(act, GoogleSignIn.getLastSignedInAccount(act))
                .submitScore(leaderboardId, score);
    }

    public void DisplayLeaderboard(String leaderboardId)
    {
        Games.getLeaderboardsClient(act, GoogleSignIn.getLastSignedInAccount(act))
                .getLeaderboardIntent(leaderboardId)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        act.startActivityForResult(intent, RC_LEADERBOARD_UI);
                    }
                });
    }

    public void DisplayAllLeaderboards()
    {
        Games.getLeaderboardsClient(act, GoogleSignIn.getLastSignedInAccount(act))
                .getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        act.startActivityForResult(intent, RC_LEADERBOARD_UI);
                    }
                });
    }

    /**
     * Does nothing when no listener was given.
     */
    void notifyListener(boolean success) {
        if (mListener != null) {
            if (success) {
                mListener.onSignInSucceeded();
            } else {
                mListener.onSignInFailed();
            }
        }
    }


}
