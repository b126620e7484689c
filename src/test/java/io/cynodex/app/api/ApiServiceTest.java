/*
 * Tests how the API layer handles a 401 from the backend, using user 1's address list as the call.
 * listAddresses stores the listener's outcome, an ApiResult on success or an error string, in
 * reply and waits for it. Each test first breaks the backend session, the saved token or the whole
 * backend, and then checks what the caller received.
 */
package io.cynodex.app.api;

import com.sun.net.httpserver.HttpServer;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.models.ApiResult;
import io.cynodex.server.BackendServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The 401 rule: a call without a session logs in again with the saved token and is replayed. */
public class ApiServiceTest extends AppTestBase {

    /**
     * A one-slot array so the anonymous listener can write the outcome; JUnit makes a new instance
     * per test, so it starts empty each time.
     */
    private final Object[] reply = new Object[1];

    private void listAddresses() {
        new UserService(context()).getUserAddress(1, new IApiResponseListener() {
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
        // Clearing the backend's sessions makes the next call get a 401 while the app still holds
        // its saved token.
        server.data.sessions.clear();
        listAddresses();
        assertEquals(2, ((ApiResult) reply[0]).addresses.size());
    }

    @Test
    public void failedReloginGivesOriginalError() {
        loginDemo();
        server.data.sessions.clear();
        // With the tokens also gone the token login fails too, so the caller gets the first call's
        // error and the saved token is dropped.
        server.data.tokens.clear();
        listAddresses();
        assertEquals("Your session has expired, please log in again", reply[0]);
        assertFalse(ApiService.getInstance().savedToken());
    }

    @Test
    public void tokenLoginRefusedWith401GivesOriginalError() throws Exception {
        loginDemo();
        // Lets the login's follow-up call finish on the real backend before that backend is
        // stopped.
        waitFor("the login's own call", () -> server.calls.contains("user.addFCMToken"));
        server.stop();
        // A backend that answers 401 to everything, the token login too.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Binds the backend's own port, free once server.stop() has returned, so the app reaches
        // this server with no change; a backlog of 0 takes the system default.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", BackendServer.PORT), 0);
        // The handler runs on the HTTP server's threads, which is why asked is a copy-on-write
        // list the test thread can read safely.
        refusing.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            byte[] body = "{\"status\":\"error\",\"error\":\"Not logged in\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        try {
            listAddresses();
        } finally {
            // Stopped with no delay, even when listAddresses throws.
            refusing.stop(0);
        }
        assertEquals("Not logged in", reply[0]);
        // Exactly two requests: the address call, then the token login; nothing is replayed after
        // the token login is refused.
        assertEquals(2, asked.size());
        assertEquals("/user.authToken", asked.get(1));
    }
}
