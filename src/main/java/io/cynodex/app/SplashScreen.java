/*
 * Shows an animated splash while a background thread waits 2.5 seconds and then checks for a saved
 * login. With a saved login, LoginService.tokenLogin reports back through onLoginSuccess, which
 * opens the main or location screen, or through onLoginFail, which shows a toast and opens the
 * login screen. Without one, the login screen opens directly. Both navigation paths set
 * shouldFinish before posting to the main looper, so onStop also finishes the splash. The logo
 * animation starts only after the first layout pass.
 */
package io.cynodex.app;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import io.cynodex.app.activities.LocationActivity;
import io.cynodex.app.api.IApiAuthListener;
import io.cynodex.app.api.LoginService;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.models.SessionInfo;

public class SplashScreen extends CustomActivity implements IApiAuthListener {

	private ImageView imgLogo;
	/**
	 * This flag is set once navigation has been requested, so that onStop finishes the splash
	 * instead of leaving it on the back stack.
	 */
	private boolean shouldFinish = false;
	private static final String TAG = "splash";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		setupView();

		final LinearLayout rlMain = findViewById(R.id.rlMain);
		// The listener waits for the first layout so that view sizes and positions exist before
		// the animations run.
		rlMain.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// The listener is removed on its first call, so the animations play only
						// once even if layout runs again.
						rlMain.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
						startAnimations();
					}
				});

		// Waits 25 steps of 100 ms, 2500 ms in all. checkLogin sits in finally so it still runs if
		// the thread is interrupted, unless the user has left the screen meanwhile. It runs on this
		// background thread, which is why navigation is posted to the main looper.
		new Thread() {
			public void run() {
				try {
					int waited = 0;
					while (waited < 2500) {
						sleep(100);
						waited += 100;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (!isFinishing())
						checkLogin();
				}
			}
		}.start();
	}

	/**
	 * This method runs on the waiting thread, not the UI thread. The token login and the
	 * navigation helpers all post their screen changes to the main looper.
	 */
	private void checkLogin() {
		LoginService serv = new LoginService(this);
		// Revisar info, sino start loginactivity

		Log.d(TAG, "checkLogin: Probando token saved ....");
		// With a saved login, this activity is the listener, so the outcome arrives in
		// onLoginSuccess or onLoginFail. Otherwise the login screen opens straight away.
		if (serv.isSavedLogin()) {
			serv.tokenLogin(this);
		} else {
			startLogin();
		}
	}

	/**
	 * This is reached both when no login is saved and from onLoginFail.
	 */
	private void startLogin() {
		Handler handler = new Handler(this.getMainLooper());
		shouldFinish = true;
		Log.d(TAG, "startLogin: Iniciando Login.....");
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(SplashScreen.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop: Deberiamos terminar : " + shouldFinish);
		// The splash finishes on stop only after navigation was requested. Stopping earlier, for
		// example by pressing home, keeps it alive.
		if (shouldFinish)
			finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivityFromTransitionManager(this);
	}

	private void startMainActivity() {
		Handler handler = new Handler(
				SplashScreen.this.getMainLooper());
		shouldFinish = true;
		Log.d(TAG, "startMainActivity: Iniciando Main or Location activity.....");
		handler.post(new Runnable() {
			@Override
			public void run() {
				Class activity = (App.hasLocation() || App.isStoreApp()) ? MainActivity.class : LocationActivity.class;
				Intent intent = new Intent(SplashScreen.this, activity);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * These views are assigned in setupView and start invisible. The logo animation's end listener
	 * later reveals them.
	 */
	View 	txtTitle;
	View 	txtSubtitle;

	private void setupView() {
		txtTitle = findViewById(R.id.txtGrabE);
		txtSubtitle = findViewById(R.id.txtEverywhere);
		txtTitle.setVisibility(View.INVISIBLE);
		txtSubtitle.setVisibility(View.INVISIBLE);
		imgLogo = findViewById(R.id.imgLogo);
		// In the store app, the logo is centred inside a full-height image and container. The
		// title texts then stay hidden, because onAnimationEnd returns early.
		if(App.isStoreApp()) {
			imgLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// In the store app the logo and its container fill the parent.
			imgLogo.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			findViewById(R.id.rlMain).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}

	private void startAnimations() {
		Log.d(TAG, "startAnimations: Animando textos");
		// The logo bounces in from the left over 1200 ms. When that ends, the title lands over 500
		// ms and the subtitle plays its effect over 1000 ms, both starting together.
		YoYo.with(Techniques.BounceInLeft).duration(1200).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				if(App.isStoreApp())
					return;

				txtTitle.setVisibility(View.VISIBLE);
				txtSubtitle.setVisibility(View.VISIBLE);

				YoYo.with(Techniques.Landing).interpolate(new AccelerateDecelerateInterpolator()).duration(500).playOn(txtTitle);
				YoYo.with(Techniques.Tada).interpolate(new AccelerateDecelerateInterpolator()).duration(1000).playOn(txtSubtitle);
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		}).playOn(findViewById(R.id.imgLogo));
	}

	@Override
	public void onLoginSuccess(SessionInfo userInfo) {
		// userInfo.userInfo is dereferenced here, so a success callback with a null session would
		// throw before navigation.
		Log.d(TAG, "onLoginSuccess: Inicio de session correcto, phone checked : " + userInfo.userInfo.phone_checked);

		startMainActivity();
	}

	@Override
	public void onLoginFail(String errorMessage) {
		Log.d(TAG, "onLoginFail: Fallo login");
		Toast.makeText(this, "Error:" + errorMessage, Toast.LENGTH_SHORT).show();
		// After the error toast, the user is sent to the login screen rather than left on the
		// splash.
		startLogin();
	}

}
