/*
 * Exposes Google Play Games sign-in, player profile details, achievements and leaderboards to
 * Unity through GameServicesInterface, delegating the Google calls to AVGameHelper and receiving
 * its sign-in outcome as a GameHelperListener. Sign-in results set the static canUseAchievements
 * flag and send SignInComplete to the AVGooglePlayInterface object; each achievement and
 * leaderboard call is dropped while that flag is false. checkForIds sends profile data only after
 * checkForIdsExternal has been called and an account has signed in, and then at most once until
 * signOut clears sentTokens. The Activity must forward onResume and onActivityResult here for
 * sign-in to work.
 */
package com.zalsaria.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zalsaria.GameServicesInterface;
import com.unity3d.player.UnityPlayer;

public class AVGoogleGameService implements GameHelper.GameHelperListener, GameServicesInterface{

    /**
     * Constant for the Games Api, also includes the basic sign-in
     */
    public final static int CLIENT_GAMES = 0x01;

    /**
     * Constant for the Plus Api, also includes the basic sign-in
     */
    public final static int CLIENT_PLUS = 0x02;

    /**
     * Constant for all the Apis and the Games scopes
     */
    public final static int CLIENT_ALL = 11;

    protected AVGameHelper mAVHelper;

    private Activity activity ;

    /**
     * Static, so it is shared by all instances; set by onSignInSucceeded and cleared by
     * onSignInFailed and signOut.
     */
    private static boolean canUseAchievements = false;

    protected int mRequestedClients = CLIENT_GAMES;

    protected void setRequestedClients(int clientsToUse, String... additionalScopes) {
        mRequestedClients = clientsToUse;
        this.mAdditionalScopes = additionalScopes;
    }

    private String[] mAdditionalScopes;

    /**
     * ID token of the signed-in account, written by checkForIds and read on the UI thread when it
     * is sent to Unity.
     */
    String token = "";
    Context cont;

    final int REQUEST_ACHIEVEMENTS = 332211;
    final int REQUEST_LEADERBOARDS = 332311;

    public AVGoogleGameService(Context cont, Activity act) {
        super();
        activity = act;
        this.cont = cont;
        // This object is the helper's listener, so sign-in outcomes come back through
        // onSignInSucceeded and onSignInFailed.
        mAVHelper = new AVGameHelper(act, this);
    }

    protected AVGoogleGameService(Context cont, Activity act, int requestedClients) {
        super();
        activity = act;
        this.cont = cont;
        setRequestedClients(requestedClients);
    }

    public void onResume() {
        // Starts the helper's silent sign-in attempt each time the Activity resumes.
        mAVHelper.onResume();

    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        // Must receive the Activity's results so the helper can finish an interactive sign-in.
        mAVHelper.onActivityResult(request, response, data);
    }

    protected boolean mDebugLog = false;
    protected String mDebugTag = "BaseGameActivity";

    /**
     * Gate for checkForIds; only checkForIdsExternal sets it, so isSignedIn calls send nothing
     * until Unity has asked for the ids.
     */
    public boolean canCheckForId = false;

    /**
     * Opens the gate and tries to send right away; if no account has signed in yet, a later
     * isSignedIn call sends them once signedInAccount is set.
     */
    public void checkForIdsExternal()
    {
        canCheckForId = true;

        checkForIds();


    }

    public void checkForIds() {
        if(!canCheckForId)
        {
            return;
        }
        // Prevents the same profile from being sent twice; signOut resets it.
        if(sentTokens)
        {
            return;
        }
        // Nothing to report until an account has been signed in
        if (mAVHelper.getSignedInAccount() == null)
        {
            return;
        }

        String id = mAVHelper.getSignedInAccount().getId();
        String imageUrl = "";


        // The photo URL is null for accounts without a picture, which leaves imageUrl empty.
        if(mAVHelper.getSignedInAccount().getPhotoUrl() != null)
        {
            imageUrl = mAVHelper.getSignedInAccount().getPhotoUrl().toString();
        }

        String name = mAVHelper.getSignedInAccount().getDisplayName();


        token = mAVHelper.getSignedInAccount().getIdToken();

        if (imageUrl == null) {
            imageUrl = "";
        }
        // A null id becomes "" and a null name becomes "unnamed", so Unity never receives null for
        // these.
        if (id == null) {
            id = "";
        }
        if (name == null) {
            name = "unnamed";
        }

        // Image, name and id are sent on the calling thread; the token, country code and friends
        // follow later through the background task.
        UnityPlayer.UnitySendMessage("AVGooglePlayInterface", "ReceivedProfileImage", imageUrl);
        UnityPlayer.UnitySendMessage("AVGooglePlayInterface", "ReceivedName", name);
        UnityPlayer.UnitySendMessage("AVGooglePlayInterface", "ReceivedId", id);

        // The background task rereads the ID token and returns to the UI thread to send it
        // together with the country code.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {



                try {

                    token = mAVHelper.getSignedInAccount().getIdToken();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage("AVGooglePlayInterface", "ReceivedAccessToken", token);

                            getCountryCode();


                            getFriends();
                        }
                    });
                } catch (Exception e) {
                    // Any exception is printed, and then the token and country code are not sent.
                    System.out.println("GOOGLE PLAY TOKEN FAILED 4" + e.toString());

                }
                return null;

            }
        };

        task.execute();
        // Set right after the task is scheduled, before its background work runs, so a second call
        // cannot start another task.
        sentTokens = true;
    }

    public void getCountryCode()
    {
        // The country comes from the app's configured locale, e.g. "US" for en_US, not from the
        // account.
        String strCountryCode = activity.getResources().getConfiguration().locale.getCountry();

        UnityPlayer.UnitySendMessage("AVGooglePlayInterface", "ReceivedCountryCode", strCountryCode);

    }

    public void getFriends() {

    }

    /**
     * Check if this client is signed in and connected to Google Play Game
     * services.
     */
    @Override
    public boolean isSignedIn() {

        // When signed in this also pushes profile ids to Unity, subject to the gates in
        // checkForIds.
        boolean isSignedIn = false;

        if (mAVHelper.isSignedIn()) {
            checkForIds();
            isSignedIn = true;
        }

        return isSignedIn;
    }

    /**
     * Start a sign in activity. To properly handle the result, call
     * mgr.onActivityResult(requestCode, responseCode, intent) from your
     * activity's onActivityResult function.
     */
    @Override
    public void signIn() {

        // Skips the silent attempt and opens the sign-in UI directly.
        mAVHelper.startSignInIntent();

    }


    @Override
    public void signOut() {
        mAVHelper.signOut();
        // Cleared at once, before the helper's asynchronous sign-out completes, so game service
        // calls stop right away and the next signed-in profile is sent again.
        sentTokens = false;
        canUseAchievements = false;
    }

    /**
     * Set the debug tag.
     *
     * @param enabled
     *            Enable debug logging
     * @param tag
     *            debug tag
     */
    protected void enableDebugLog(boolean enabled, String tag) {
        mDebugLog = enabled;
        mDebugTag = tag;
    }

    /**
     * @return whether there is a (non-recoverable) error during the sign-in
     *         process.
     */
    protected boolean hasSignInError() {
        return false;
    }

    /**
     * @return the (non-recoverable) error during the sign-in process.
     */
    protected GameHelper.SignInFailureReason getSignInError() {
        return null;
    }

    @Override
    public void onSignInFailed() {
        System.out.println("SIGN IN FAILED");
        canUseAchievements = false;
        // Unity receives the result as the string "false", and as "true" on success.
        UnityPlayer.UnitySendMessage("AVGooglePlayInterface", "SignInComplete", "false");

    }

    protected boolean sentTokens = false;

    @Override
    public void onSignInSucceeded() {
        canUseAchievements = true;
        UnityPlayer.UnitySendMessage("AVGooglePlayInterface", "SignInComplete", "true");


    }

    @Override
    public void unlockAchievement(String id) {
        if (canUseAchievements)
            mAVHelper.UnlockAchievement(id);
    }

    @Override
    public void incrementAchievement(String id, int steps) {
        // Step counts of zero or less are ignored, as are all calls made before sign-in succeeds.
        if ((canUseAchievements) && (steps > 0))
            mAVHelper.IncrementAchievement(id, steps);
    }

    @Override
    public void setStepsAtLeast(String id, int steps) {
        if (canUseAchievements && (steps > 0))
            mAVHelper.SetSteps(id, steps);
    }

    @Override
    public void showAchievements() {
        System.out.println("AV GOOGLE PLAY ACHIEVEMENTS ATTEMPT SHOW");
        if (canUseAchievements) {
            System.out.println("AV GOOGLE PLAY ACHIEVEMENTS DID SHOW");
            mAVHelper.ShowAchievements();
        }
    }

    @Override
    public void updateLeaderboard(String leaderboardId, float score) {
        // Only positive scores are submitted, and the float is truncated toward zero, so 12.9
        // becomes 12 and 0.5 passes the check but is submitted as 0.
        if (canUseAchievements && (score > 0))
            mAVHelper.UpdateLeaderboard(leaderboardId, (long) score);
    }

    @Override
    public void showLeaderboard(String leaderboardId) {
        if (canUseAchievements)
            mAVHelper.DisplayLeaderboard(leaderboardId);
    }

    @Override
    public void showLeaderboards() {
        if (canUseAchievements)
            mAVHelper.DisplayAllLeaderboards();
    }

    public String getInvitationId() {
        return "";
    }

}
