package com.zalsaria.googleplay;

/**
 * The sign-in listener that AVGameHelper reports to, and the failure reason type that
 * AVGoogleGameService names.
 */
public class GameHelper {

    public interface GameHelperListener {

        void onSignInFailed();

        void onSignInSucceeded();
    }

    public static class SignInFailureReason {
    }
}
