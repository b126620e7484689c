// Stand-in for the Facebook SDK: a Button whose click starts the login screen for a result
// (action io.cynodex.stub.FACEBOOK_LOGIN, request code 64206, extra "permissions"), through the
// hosting Activity; the result goes to CallbackManager.onActivityResult.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private String[] permissions = {};

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(v -> {
            Context host = getContext();
            while (!(host instanceof Activity)) host = ((ContextWrapper) host).getBaseContext();
            ((Activity) host).startActivityForResult(new Intent("io.cynodex.stub.FACEBOOK_LOGIN")
                    .putExtra("permissions", permissions), CallbackManager.REQUEST_CODE);
        });
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setCallback(callback);
    }
}
