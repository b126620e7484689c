// Stand-in for Google Sign-In (play-services-auth), a plain sign-in service: the sign-in Intent
// (action io.cynodex.stub.GOOGLE_SIGN_IN) is answered by whatever screen handles it; its result
// Intent carries the account in the extras "email" and "displayName" (success when "email" is there).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    private static final String ACTION = "io.cynodex.stub.GOOGLE_SIGN_IN";
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInOptions options = GoogleSignInOptions.DEFAULT_SIGN_IN;

    public Intent getSignInIntent(GoogleApiClient client) {
        options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(ACTION);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null) return new GoogleSignInResult(new Status(SIGN_IN_CANCELLED), null);
        return new GoogleSignInResult(new Status(0), new GoogleSignInAccount(email,
                data.getStringExtra("displayName"), options.serverClientId == null ? null : "google:" + email));
    }
}
