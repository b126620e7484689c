// Stand-in for the Facebook SDK, a plain sign-in service: reads the result of the login screen
// (request code 64206). An extra "error" → onError; RESULT_OK with an extra "email" → onSuccess
// with the token "facebook:" + email; anything else → onCancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.Collections;

public class CallbackManager {
    public static final int REQUEST_CODE = 64206;

    private FacebookCallback<LoginResult> callback;

    private CallbackManager() {
    }

    /** Used by LoginButton.registerCallback. */
    public void setCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return false;
        if (callback == null) return true;
        String email = data == null ? null : data.getStringExtra("email");
        if (data != null && data.hasExtra("error")) {
            callback.onError(new FacebookException(data.getStringExtra("error")));
        } else if (resultCode == Activity.RESULT_OK && email != null) {
            callback.onSuccess(new LoginResult(new AccessToken("facebook:" + email), Collections.emptySet()));
        } else {
            callback.onCancel();
        }
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
