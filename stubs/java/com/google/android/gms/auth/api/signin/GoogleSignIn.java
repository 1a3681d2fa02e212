/*
 * Stand-in for Google sign-in (a sign-in service is not rebuilt): no account until a person picks
 * one (pickAccount plays that person); the last signed-in account is kept in SharedPreferences.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class GoogleSignIn {

    static final String ExtraId = "googleSignInAccountId";
    static final String ExtraName = "googleSignInAccountName";
    static final String ExtraPhoto = "googleSignInAccountPhoto";
    static final String ExtraToken = "googleSignInAccountToken";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.contains(ExtraId)) {
            return null;
        }
        String photo = preferences.getString(ExtraPhoto, null);
        return new GoogleSignInAccount(preferences.getString(ExtraId, null), preferences.getString(ExtraName, null),
                photo == null ? null : Uri.parse(photo), preferences.getString(ExtraToken, null));
    }

    /** The person picks this account on the sign-in screen: it is signed in, and the screen's result is returned. */
    public static Intent pickAccount(Context context, GoogleSignInAccount account) {
        String photo = account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString();
        preferences(context).edit().putString(ExtraId, account.getId()).putString(ExtraName, account.getDisplayName())
                .putString(ExtraPhoto, photo).putString(ExtraToken, account.getIdToken()).apply();
        return new Intent().putExtra(ExtraId, account.getId()).putExtra(ExtraName, account.getDisplayName())
                .putExtra(ExtraPhoto, photo).putExtra(ExtraToken, account.getIdToken());
    }

    static void signOut(Context context) {
        preferences(context).edit().clear().apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("GoogleSignIn", Context.MODE_PRIVATE);
    }
}
