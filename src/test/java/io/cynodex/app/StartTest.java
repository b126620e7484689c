/*
 * Covers starting and ending a session: the splash screen's routing by a token saved in the
 * ggPreferences store, email login, and logout from the navigation drawer. saveToken writes a
 * valid or stale token before the splash is built, so each test chooses how it starts. After each
 * action a test waits for the next started activity or toast, then checks whether ApiService still
 * holds a saved token. type is shared with RegisterTest and ResetPasswordTest.
 */
package io.cynodex.app;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;

import io.cynodex.app.activities.LocationActivity;
import io.cynodex.app.api.ApiService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting and ending a session: resume, log in, log out. */
public class StartTest extends AppTestBase {

    @Test
    public void coldStartWithoutSessionEndsOnLogin() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash moves on asynchronously; peeking waits without consuming the start, which
        // startedActivity then takes.
        waitFor("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        startedActivity(LoginActivity.class);
        // The splash may finish after starting the login screen, so finishing is waited for on its
        // own.
        waitFor("the splash to finish", splash::isFinishing);
    }

    @Test
    public void savedSessionResumesIntoMain() {
        // The test server accepts this token for demo, so the splash resumes the session.
        saveToken("demotoken", "demo");
        deviceAt(LAT, LNG);
        Robolectric.buildActivity(SplashScreen.class).setup();
        waitFor("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        startedActivity(MainActivity.class);
        assertEquals(1, ApiService.getInstance().getUserInfo().id);
        // Resuming also sends a push token; user 1's record on the server shows it once that
        // request is answered.
        waitFor("the FCM token", () -> !server.data.user(1).fcmTokens.isEmpty());
    }

    @Test
    public void expiredSessionShowsErrorAndForgetsToken() {
        // The server does not know this token, so the session check fails.
        saveToken("stale", "demo");
        Robolectric.buildActivity(SplashScreen.class).setup();
        waitFor("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        startedActivity(LoginActivity.class);
        // This message has no space after "Error:", unlike RegisterTest's server error; the text
        // must match exactly.
        assertEquals("Error:Your session has expired, please log in", lastToast());
        // The stale token has been removed from storage, not just ignored.
        assertFalse(ApiService.getInstance().savedToken());
    }

    @Test
    public void loginWithEmptyFieldsSendsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLogin).performClick();
        TextInputLayout email = login.findViewById(R.id.txtEmail);
        assertEquals(login.getString(R.string.required_field), email.getError().toString());
        // getNextStartedActivity consumes the queue; null means the click started no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void loginWithEmailOpensLocationScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no device location set, a successful login opens the location screen.
        type(login, R.id.txtEmail, "demo@example.com");
        type(login, R.id.txtPassword, "demo123");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("login", login::isFinishing);
        startedActivity(LocationActivity.class);
        assertTrue(ApiService.getInstance().savedToken());
    }

    @Test
    public void wrongPasswordShowsServerError() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The same name signs in with demo123 elsewhere, so only the password is wrong here.
        type(login, R.id.txtEmail, "demo");
        type(login, R.id.txtPassword, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("the error", () -> lastToast() != null);
        assertEquals("Error:Wrong username or password", lastToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logoutFromDrawerForgetsToken() {
        loginDemo();
        deviceAt(LAT, LNG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Fires the drawer's logout item as a tap would.
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        startedActivity(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(ApiService.getInstance().savedToken());
    }

    private static void saveToken(String token, String username) {
        // commit() writes synchronously, so the token is stored before the splash activity reads
        // it.
        context().getSharedPreferences("ggPreferences", Context.MODE_PRIVATE).edit()
                .putString("auth_token", token).putString("auth_username", username).commit();
    }

    /**
     * The id must belong to a TextInputLayout, or the cast throws; text goes into its inner
     * EditText.
     */
    static void type(android.app.Activity activity, int layout, String text) {
        ((TextInputLayout) activity.findViewById(layout)).getEditText().setText(text);
    }
}
