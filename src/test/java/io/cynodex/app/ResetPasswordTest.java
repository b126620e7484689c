/*
 * Exercises the password-reset screen in three cases. A known email gets a confirmation toast and
 * the screen closes. A malformed email is stopped by validation and nothing is sent. An unknown
 * email gets the server's error and the screen stays open.
 */
package io.cynodex.app;

import android.support.design.widget.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import static io.cynodex.app.StartTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Reset a forgotten password. */
public class ResetPasswordTest extends AppTestBase {

    @Test
    public void resetSendsMailAndCloses() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Opening reset from the login button also checks that LoginActivity starts it.
        login.findViewById(R.id.btnResetPassword).performClick();
        ResetPasswordActivity reset = startedActivity(ResetPasswordActivity.class);
        type(reset, R.id.txtEmail, "demo@example.com");
        reset.findViewById(R.id.btnResetPassword).performClick();
        waitFor("the reply", reset::isFinishing);
        assertEquals("Sent, please check your email", lastToast());
    }

    @Test
    public void invalidEmailSendsNothing() {
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, R.id.txtEmail, "demo@");
        reset.findViewById(R.id.btnResetPassword).performClick();
        // If validation let the email through, getError() is null and this line throws instead of
        // failing the assertion.
        assertEquals("Invalid email", ((TextInputLayout) reset.findViewById(R.id.txtEmail)).getError().toString());
        // Gives any request that was sent time to be answered, so a missing toast shows none was
        // sent.
        RegisterTest.settle();
        assertNull(lastToast());
    }

    @Test
    public void unknownEmailShowsServerErrorAndStays() {
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, R.id.txtEmail, "nobody@example.com");
        reset.findViewById(R.id.btnResetPassword).performClick();
        waitFor("the error", () -> lastToast() != null);
        assertEquals("There is no account with this email", lastToast());
        // Unlike the success case, a server error leaves the screen open.
        assertFalse(reset.isFinishing());
    }
}
