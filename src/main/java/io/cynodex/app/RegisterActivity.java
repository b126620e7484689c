/*
 * Runs the sign-up screen, which offers three ways in: a name, email and password form sent
 * through UserService, Facebook login, and Google sign-in. The social logins keep their credential
 * in the shared token field and set isGoogle, then call doTokenLogin, which picks the matching
 * LoginService call. Results for both social logins come back through onActivityResult: the
 * Facebook CallbackManager gets every result, and the Google result is parsed when the request
 * code matches. A successful login posts navigation to the main or location screen, and a failure
 * shows a toast. Touches outside the focused text field hide the soft keyboard.
 */
package io.cynodex.app;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.NavUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;

import io.cynodex.app.activities.LocationActivity;
import io.cynodex.app.api.IApiAuthListener;
import io.cynodex.app.api.LoginService;
import io.cynodex.app.api.UserService;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.models.SessionInfo;
import io.cynodex.app.utils.ValidUtils;

import java.util.Objects;

/**
 * The activity is the IApiAuthListener handed to each LoginService call, so login results return
 * to onLoginSuccess and onLoginFail. It is also the OnConnectionFailedListener that setupGoogle
 * passes to enableAutoManage.
 */
public class RegisterActivity extends CustomActivity implements
		IApiAuthListener, GoogleApiClient.OnConnectionFailedListener {

	private TextInputLayout txtName = null;
	private TextInputLayout txtMail = null;
	private TextInputLayout txtPass = null;

	private static final String TAG = "Register";

	/**
	 * This is the shortest password register accepts, and it is also formatted into the error
	 * text. For example, "abc12" has length 5, which is less than 6, so the field is flagged.
	 */
	private static final int MIN_PASS_LENGTH = 6;

	// Agregamos soporte para login de google
	private static final int RC_SIGN_IN = 9001;
	/**
	 * The client is built in setupGoogle with enableAutoManage, so its connection follows this
	 * activity's lifecycle. Here it is only used to build the sign-in intent.
	 */
	private GoogleApiClient mGoogleApiClient;
	// Agregamos soporte para login de facebook
	private CallbackManager callbackManager;
	/**
	 * Holds the credential from the latest social login: the Facebook access token string or the
	 * Google server auth code. The isGoogle flag below decides which server call doTokenLogin
	 * makes with it.
	 */
	private String token;
	private boolean isGoogle = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Antes de stodo");
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Contenview");
		setContentView(R.layout.activity_register);
		// Up navigation is enabled only when the theme provides an action bar. The home item is
		// then handled in onOptionsItemSelected.
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		Log.d(TAG, "Antes de setup view");
		setupView();
		Log.d(TAG, "Despues de setup view");
	}

	private void setupView() {
		// Le pongo movement al texto de terminos y condiciones
		((TextView) findViewById(R.id.txtTOS)).setMovementMethod(LinkMovementMethod.getInstance());

		txtName = findViewById(R.id.txtName);
		txtMail = findViewById(R.id.txtEmail);
		txtPass = findViewById(R.id.txtPassword);
		// These are the two ids that onClick dispatches. The Facebook button is not listed because
		// LoginButton handles its own clicks.
		setTouchNClick(R.id.btnRegister);
		setTouchNClick(R.id.btnGoogle);
		// Agregamos soporte para login de facebook
		setupFacebook();
		// Agregamos soporte para login de google
		setupGoogle();
	}

	/**
	 * The CallbackManager must exist before registerCallback is called. It only delivers results
	 * because onActivityResult forwards every result to it; without that forwarding, the
	 * FacebookCallback below never fires.
	 */
	private void setupFacebook() {
		final LoginButton btnFb = findViewById(R.id.btnFb);
		btnFb.setReadPermissions("email");

		// Callback registration
		callbackManager = CallbackManager.Factory.create();

		// Log out any previous Facebook session
		LoginManager.getInstance().logOut();

		btnFb.registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d(TAG, "Facebook login success..." + loginResult);
						Log.d(TAG, "Facebook login success..." + loginResult.getRecentlyDeniedPermissions());
						// isGoogle is reset so that a Facebook token is never sent to loginGoogle
						// after an earlier Google attempt left the flag set.
						token = loginResult.getAccessToken().getToken();
						isGoogle = false;
						doTokenLogin();
					}

					@Override
					public void onCancel() {
						Log.d(TAG, "Facebook login cancelado...");
					}

					@Override
					public void onError(FacebookException e) {
						// Only a short toast is shown; token and isGoogle are left as they were.
						Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Aqui han de pasar 2 cosas: 1: Obtener el token post login 2: Enviar el
	 * token al server
	 */
	private void doTokenLogin() {
		// Both branches pass this activity as the listener, so the server's answer arrives in
		// onLoginSuccess or onLoginFail. The updateUI(true) call runs as soon as the request is
		// issued, not when the server replies, and it only logs.
		if (isGoogle)
			getServerSessionFromGoogle(token);
		else
			new LoginService(this).loginFacebook(token, this);
		updateUI(true);
	}

	// Agregamos soporte para login de google
	private void setupGoogle() {
		// requestServerAuthCode with the server client id makes the signed-in account carry a
		// server auth code. handleSignInResult stores that code as token for the backend.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
				.requestProfile()
				.requestServerAuthCode(getString(R.string.server_client_id))
				.build();

		// enableAutoManage connects and disconnects the client with the activity's lifecycle and
		// reports connection failures to this activity.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

		SignInButton btnGoogle = findViewById(R.id.btnGoogle);
		btnGoogle.setSize(SignInButton.SIZE_STANDARD);

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	private void signInGoogle() {
		// Opens the Google account chooser. Its result comes back to onActivityResult tagged with
		// RC_SIGN_IN.
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Facebook
		callbackManager.onActivityResult(requestCode, resultCode, data);

		// Only the request code used by signInGoogle is parsed as a Google sign-in result.
		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleSignInResult(result);
		}
	}

	private void getServerSessionFromGoogle(String authToken) {
		new LoginService(this).loginGoogle(authToken, this);
	}

	private void handleSignInResult(GoogleSignInResult result) {
		Log.d(TAG, "handleSignInResult:" + result.isSuccess());
		Log.d(TAG, "handleSignInResult:" + result.getStatus());
		if (result.isSuccess()) {
			// Signed in successfully, show authenticated UI.
			GoogleSignInAccount acct = result.getSignInAccount();
			Log.d(TAG, "handleSignInResult: " + acct.getDisplayName() + " - "
					+ acct.getEmail());
			// The server auth code becomes the token, and isGoogle routes it to loginGoogle in
			// doTokenLogin.
			token = acct.getServerAuthCode();
			isGoogle = true;
			doTokenLogin();
		} else {
			// On a failed or cancelled sign-in, updateUI(false) does nothing, so the form stays as
			// it was.
			updateUI(false);
		}
	}

	private void updateUI(boolean signedIn) {
		if (signedIn) {
			Log.d(TAG, "Ya tenemos login :D...");
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnRegister:
			register();
			break;
		// Agregamos soporte para login de google
		case R.id.btnGoogle:
			signInGoogle();
			break;
		}
	}

	/**
	 * Validation runs every check before deciding, so all bad fields are marked in one pass rather
	 * than stopping at the first.
	 */
	private void register() {
		Animation animShake = AnimationUtils.loadAnimation(this, R.anim.shake_wobble);
		// Resetear errores previos
		boolean noError = true;
		TextInputLayout[] txtFields = { txtName, txtMail, txtPass };
		for (TextInputLayout txtField : txtFields) {
			// The old error is cleared first, so a field the user has fixed loses its previous
			// message.
			txtField.setError(null);
			if (txtField.getEditText().getText() == null
					|| txtField.getEditText().getText().toString().isEmpty()) {
				txtField.setError(getResources().getString(R.string.required_field));
				txtField.setAnimation(animShake);
				noError = false;
			}
		}

		// requireNonNull throws if a layout has no EditText, instead of failing later on a null.
		String nickName = Objects.requireNonNull(txtName.getEditText()).getText().toString();

		String email = Objects.requireNonNull(txtMail.getEditText()).getText().toString();

		String password = Objects.requireNonNull(txtPass.getEditText()).getText().toString();

		if (!ValidUtils.isValidEmail(email)) {
			txtMail.setError(getString(R.string.invalid_email));
			txtMail.setAnimation(animShake);
			noError = false;
		}
		// For example, a password of 5 characters gets the message formatted with 6.
		if (password.length() < MIN_PASS_LENGTH) {
			txtPass.setError(String.format(
					getString(R.string.minimum_password_length),
					MIN_PASS_LENGTH));
			txtPass.setAnimation(animShake);
			noError = false;
		}
		if (!noError) {
			// Dialogo de error? hay que revisar los errores
		} else {
			// The request is sent only when noError survived every check, with this activity as
			// the callback.
			new UserService(this).register(nickName, email, password, this);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// NavUtils navigates to the parent activity declared for this activity in the manifest.
		// Any other item falls through to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onLoginSuccess(SessionInfo userInfo) {
		startMainActivity();
	}

	/**
	 * Posting through a Handler on the main looper lets this be called from whatever thread
	 * delivered the login callback, while the activity switch still runs on the UI thread.
	 */
	private void startMainActivity() {
		Handler handler = new Handler(this.getMainLooper());
		Log.d(TAG, "startMainActivity: Iniciando Main or Location activity.....");
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The user goes to MainActivity when App.hasLocation() or App.isStoreApp() is
				// true, otherwise to LocationActivity. finish() then removes the register screen
				// from the back stack.
				Class activity = (App.hasLocation() || App.isStoreApp()) ? MainActivity.class : LocationActivity.class;
				Intent intent = new Intent(RegisterActivity.this, activity);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public void onLoginFail(String errorMessage) {
		// The user stays on the form and can retry.
		Toast.makeText(this, "Error: " + errorMessage, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		View v = getCurrentFocus();
		// The check applies only to ACTION_UP or ACTION_MOVE events while an EditText has focus.
		// Views whose class is in android.webkit are skipped.
		if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
			int[] scrcoords = new int[2];
			v.getLocationOnScreen(scrcoords);
			// The touch is converted into the parent's coordinates. The raw position minus the
			// view's screen position gives the offset inside the view, and adding getLeft/getTop
			// makes it comparable with the bounds. Example: the view's screen x is 100 and left is
			// 20, and the touch's raw x is 90. Then x = 90 + 20 - 100 = 10, which is below 20, so
			// the touch is outside and the keyboard is hidden.
			float x = event.getRawX() + v.getLeft() - scrcoords[0];
			float y = event.getRawY() + v.getTop() - scrcoords[1];
			if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
				InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(this.getSystemService(Context.INPUT_METHOD_SERVICE));
				imm.hideSoftInputFromWindow((this.getWindow().getDecorView().getApplicationWindowToken()), 0);
			}
		}
		// The event is always passed on, so hiding the keyboard never swallows the touch.
		return super.dispatchTouchEvent(event);
	}

}
