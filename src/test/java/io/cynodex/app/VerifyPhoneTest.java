/*
 * Drives VerifyPhoneActivity against the test server. sendPhone logs in, submits a phone number
 * and waits until the server holds a code for user 2. Each test then types a code into the second
 * card. The real code, typed with a space in it, marks the phone checked on the server and in the
 * app's cached user info. A wrong code leaves the screen open with the server's error in a toast.
 */
package io.cynodex.app;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.cynodex.app.api.ApiService;
import io.cynodex.server.Data;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Verify the phone number, as the checkout asks for it. */
public class VerifyPhoneTest extends AppTestBase {

    private VerifyPhoneActivity sendPhone() {
        login("ana", "ana12345");
        // The "finish" extra is the one the wizard passes when it sends the user here; with it, a
        // verified phone finishes the screen, which codeVerifiesPhoneAndReturns waits on.
        Intent intent = new Intent(context(), VerifyPhoneActivity.class).putExtra("finish", true);
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class, intent).setup().get();
        ((TextView) verify.findViewById(R.id.txtPhone)).setText("55 1234 5678");
        verify.findViewById(R.id.btnVerifyPhone).performClick();
        // The code card appears at once on the click, before the server has answered.
        assertEquals(View.VISIBLE, verify.findViewById(R.id.cardVerify).getVisibility());
        // The tests read the code from the server's user record, so they must wait until the
        // request has stored it there.
        waitFor("the code", () -> server.data.user(2).code != null);
        return verify;
    }

    @Test
    public void codeVerifiesPhoneAndReturns() {
        VerifyPhoneActivity verify = sendPhone();
        String code = server.data.user(2).code;
        ((TextView) verify.findViewById(R.id.txtCode)).setText(code.substring(0, 3) + " " + code.substring(3));
        verify.findViewById(R.id.btnVerifyCode).performClick();
        waitFor("the reply", verify::isFinishing);
        Data.User ana = server.data.user(2);
        assertTrue(ana.phone_checked);
        // The number typed as "55 1234 5678" is stored without spaces and with a +52 prefix.
        assertEquals("+525512345678", ana.mobile);
        assertTrue(ApiService.getInstance().getUserInfo().phone_checked);
    }

    @Test
    public void wrongCodeShowsServerError() {
        VerifyPhoneActivity verify = sendPhone();
        ((TextView) verify.findViewById(R.id.txtCode)).setText(server.data.user(2).code + "0");
        verify.findViewById(R.id.btnVerifyCode).performClick();
        waitFor("the error", () -> lastToast() != null);
        assertEquals("Error:Wrong verification code", lastToast());
        assertFalse(verify.isFinishing());
        assertFalse(ApiService.getInstance().getUserInfo().phone_checked);
    }
}
