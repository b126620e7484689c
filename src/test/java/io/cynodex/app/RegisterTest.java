/*
 * Drives the registration screen against the base class's test server: email sign-up, form
 * validation, a server-side rejection, and Google and Facebook sign-in. Each test types into
 * TextInputLayout fields with StartTest.type and clicks a button. It then waits for the screen to
 * finish or a toast to appear, and checks the server's stored data or ApiService's user info.
 * answerSignIn answers the activity-for-result request that the Google and Facebook buttons make,
 * returning an account email. ResetPasswordTest also uses settle.
 */
package io.cynodex.app;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;

import com.facebook.CallbackManager;

import io.cynodex.app.activities.LocationActivity;
import io.cynodex.app.api.ApiService;
import io.cynodex.server.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static io.cynodex.app.StartTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Register with email, or sign in with Google or Facebook. */
public class RegisterTest extends AppTestBase {

    /**
     * Reaches the register screen the way a user does, through the login screen's Register button,
     * so these tests also check that the button starts RegisterActivity.
     */
    private RegisterActivity openFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnRegister).performClick();
        return startedActivity(RegisterActivity.class);
    }

    @Test
    public void registerCreatesAccountAndSignsIn() {
        RegisterActivity register = openFromLogin();
        type(register, R.id.txtName, "Luis");
        type(register, R.id.txtEmail, "luis@example.com");
        type(register, R.id.txtPassword, "secret7");
        register.findViewById(R.id.btnRegister).performClick();
        // Registration replies asynchronously, so the test waits for the screen to finish before
        // reading the server's data.
        waitFor("registration", register::isFinishing);
        startedActivity(LocationActivity.class);
        // Reading the account back from the server proves the name and password arrived as typed,
        // and the signed-in user id must match it.
        Data.User user = server.data.userByEmail("luis@example.com");
        assertEquals("Luis", user.firstName);
        assertEquals("secret7", user.password);
        assertEquals(user.id, ApiService.getInstance().getUserInfo().id);
    }

    @Test
    public void invalidFieldsShowAllErrorsAndSendNothing() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Name left empty, an email with no domain and a five-character password, so each field
        // fails a different rule in one click.
        type(register, R.id.txtEmail, "luis@");
        type(register, R.id.txtPassword, "12345");
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals("Required field", error(register, R.id.txtName));
        assertEquals("Invalid email", error(register, R.id.txtEmail));
        assertEquals("At least 6 characters", error(register, R.id.txtPassword));
        // The errors appear at once; settle then gives any request time to answer, so no toast and
        // no started activity mean nothing was sent.
        settle();
        assertNull(lastToast());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void takenEmailShowsServerError() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.txtName, "Other");
        type(register, R.id.txtEmail, "demo@example.com");
        type(register, R.id.txtPassword, "secret7");
        register.findViewById(R.id.btnRegister).performClick();
        waitFor("the error", () -> lastToast() != null);
        assertEquals("Error: This email is already registered", lastToast());
    }

    @Test
    public void googleSignInCreatesAccount() {
        RegisterActivity register = openFromLogin();
        register.findViewById(R.id.btnGoogle).performClick();
        // 9001 must be the request code the Google button used; answerSignIn asserts it before
        // replying.
        answerSignIn(register, 9001, "gina@example.com");
        waitFor("sign-in", register::isFinishing);
        startedActivity(LocationActivity.class);
        assertNotNull(server.data.userByEmail("gina@example.com"));
        assertEquals("gina@example.com", ApiService.getInstance().getUserInfo().email);
    }

    @Test
    public void facebookSignInOpensExistingAccount() {
        RegisterActivity register = openFromLogin();
        register.findViewById(R.id.btnFb).performClick();
        answerSignIn(register, CallbackManager.REQUEST_CODE, "demo@example.com");
        waitFor("sign-in", register::isFinishing);
        startedActivity(LocationActivity.class);
        // An email that is already registered signs into that account, id 1, instead of creating a
        // new one.
        assertEquals(1, ApiService.getInstance().getUserInfo().id);
    }

    /** The sign-in screen the button opened answers with this account. */
    private static void answerSignIn(Activity activity, int requestCode, String email) {
        // If the button started nothing for a result, this is null and the next line throws.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("email", email));
    }

    /** Gives a request, had one been sent, time to be answered. */
    static void settle() {
        // The deadline is fixed, so the wait always lasts about 500 ms whatever happens meanwhile.
        long end = System.currentTimeMillis() + 500;
        waitFor("half a second", () -> System.currentTimeMillis() > end);
    }

    private static String error(Activity activity, int layout) {
        // Turns the layout's error into a String, or null when none is shown, so assertEquals
        // compares text.
        CharSequence error = ((TextInputLayout) activity.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }
}
