/*
 * Stand-in for Google sign-in (a sign-in service is not rebuilt): reads the result that the
 * sign-in screen sent back.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(GoogleSignIn.ExtraId)) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED));
        }
        String photo = data.getStringExtra(GoogleSignIn.ExtraPhoto);
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(GoogleSignIn.ExtraId),
                data.getStringExtra(GoogleSignIn.ExtraName), photo == null ? null : Uri.parse(photo),
                data.getStringExtra(GoogleSignIn.ExtraToken));
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }
}
