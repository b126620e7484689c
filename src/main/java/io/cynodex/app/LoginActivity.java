/*
 * Reads the two fields, marks an empty one as required, and only with both filled hands them to
 * LoginService with this activity as the listener for the answer. A successful login opens
 * MainActivity when App already has a location in use or is a store app, otherwise
 * LocationActivity so the user picks one, and finishes so Back does not return here. A failed
 * login shows the error in a toast and leaves the form as it is.
 */
package io.cynodex.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Toast;

import io.cynodex.app.activities.LocationActivity;
import io.cynodex.app.api.IApiAuthListener;
import io.cynodex.app.api.LoginService;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.models.SessionInfo;

/**
 * Email or username and password login, with links to registration and password reset.
 */
public class LoginActivity extends CustomActivity implements IApiAuthListener {

    private TextInputLayout txtMail;
    private TextInputLayout txtPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        txtMail = findViewById(R.id.txtEmail);
        txtPass = findViewById(R.id.txtPassword);
        // setTouchNClick from CustomActivity makes this activity the click listener, so these
        // three buttons arrive at onClick below.
        setTouchNClick(R.id.btnLogin);
        setTouchNClick(R.id.btnRegister);
        setTouchNClick(R.id.btnResetPassword);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnLogin:
                login();
                break;
            case R.id.btnRegister:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.btnResetPassword:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
        }
    }

    private void login() {
        String email = txtMail.getEditText().getText().toString();
        String pass = txtPass.getEditText().getText().toString();
        // Both errors are set, or cleared with null, before the check, so each empty field is
        // flagged at once and a field the user has since filled loses its old error.
        txtMail.setError(email.isEmpty() ? getString(R.string.required_field) : null);
        txtPass.setError(pass.isEmpty() ? getString(R.string.required_field) : null);
        if (!email.isEmpty() && !pass.isEmpty()) {
            // The activity serves as the service's context and as the IApiAuthListener that
            // receives onLoginSuccess or onLoginFail.
            new LoginService(this).login(email, pass, this);
        }
    }

    @Override
    public void onLoginSuccess(SessionInfo sessionInfo) {
        // Store apps skip choosing a location; for example, a non-store app with neither a
        // detected nor a manual location goes to LocationActivity.
        Class activity = (App.hasLocation() || App.isStoreApp()) ? MainActivity.class : LocationActivity.class;
        startActivity(new Intent(this, activity));
        finish();
    }

    @Override
    public void onLoginFail(String error) {
        Toast.makeText(this, "Error:" + error, Toast.LENGTH_SHORT).show();
    }
}
