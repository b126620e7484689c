package io.cynodex.app.api;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.models.ApiResult;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The 401 rule: a call without a session logs in again with the saved token and is replayed. */
public class ApiServiceTest extends AppTestBase {

    private final Object[] reply = new Object[1];

    private void listAddresses() {
        new UserService(context()).getUserAdddress(1, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                reply[0] = result;
            }

            @Override
            public void onApiActionResponseError(String error) {
                reply[0] = error;
            }
        });
        waitFor("the reply", () -> reply[0] != null);
    }

    @Test
    public void lostSessionIsRenewedWithSavedTokenAndReplayed() {
        loginDemo();
        server.data.sessions.clear();
        listAddresses();
        assertEquals(2, ((ApiResult) reply[0]).addresses.size());
    }

    @Test
    public void failedReloginGivesOriginalError() {
        loginDemo();
        server.data.sessions.clear();
        server.data.tokens.clear();
        listAddresses();
        assertEquals("Your session has expired, please log in again", reply[0]);
        assertFalse(ApiService.getInstance().savedToken());
    }
}
