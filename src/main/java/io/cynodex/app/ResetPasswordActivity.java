/*
 * Asks the backend to send a password reset email. A single email field is validated, then
 * UserService.resetPassword is called with an inline listener: on success it shows a toast and
 * closes the screen, and on error it shows the message and keeps the form open. The screen also
 * finishes whenever it stops, and it hides the keyboard on touches outside the focused field.
 */
package io.cynodex.app;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.UserService;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.utils.ValidUtils;

import java.util.Objects;

public class ResetPasswordActivity extends CustomActivity {

	private TextInputLayout txtMail = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);



		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		setupView();
	}
	@Override
	protected void onStop(){
		super.onStop();
		finish();
	}
	private void setupView() {
		txtMail = findViewById(R.id.txtEmail);

		setTouchNClick(R.id.btnResetPassword);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btnResetPassword:
				resetPassword();
				break;

			default:
				break;
		}
	}

	private void resetPassword() {
		Animation animShake = AnimationUtils.loadAnimation(this, R.anim.shake_wobble);
		// Resetear errores previos
		boolean noError = true;
		// A one-element array keeps the same required-field loop used by the register form.
		TextInputLayout[] txtFields = { txtMail };
		for (TextInputLayout txtField : txtFields) {
			txtField.setError(null);
			if (txtField.getEditText().getText() == null
					|| txtField.getEditText().getText().toString().isEmpty()) {
				txtField.setError(getResources().getString(
						R.string.required_field));
				txtField.setAnimation(animShake);
				noError = false;
			}
		}

		String email = Objects.requireNonNull(txtMail.getEditText()).getText().toString();

		// This check runs even after the empty-field error, so its message replaces the
		// required-field message whenever isValidEmail rejects the text.
		if (!ValidUtils.isValidEmail(email)) {
			txtMail.setError(getString(R.string.invalid_email));
			txtMail.setAnimation(animShake);
			noError = false;
		}

		if (!noError) {

		} else {
			// The request is sent only when every check passed.
			new UserService(this).resetPassword(email, new IApiResponseListener() {

				@Override
				public void onApiActionResponse(ApiResult result) {
					// This runs on any successful response; the ApiResult content is not read.
					Toast.makeText(ResetPasswordActivity.this, getString(R.string.sent_check_your_email_please), Toast.LENGTH_LONG).show();
					finish();
				}

				@Override
				public void onApiActionResponseError(String errorMessage) {
					// The screen stays open after an error, so the user can correct the address
					// and try again.
					Toast.makeText(ResetPasswordActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				}
			});
		}

	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		View v = getCurrentFocus();
		// This uses the same outside-the-field test as the register screen: the raw touch is
		// shifted into parent coordinates and compared with the view's bounds before the keyboard
		// is hidden.
		if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
			int[] scrcoords = new int[2];
			v.getLocationOnScreen(scrcoords);
			float x = event.getRawX() + v.getLeft() - scrcoords[0];
			float y = event.getRawY() + v.getTop() - scrcoords[1];
			if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
				InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(this.getSystemService(Context.INPUT_METHOD_SERVICE));
				imm.hideSoftInputFromWindow((this.getWindow().getDecorView().getApplicationWindowToken()), 0);
			}
		}
		return super.dispatchTouchEvent(event);
	}

}
