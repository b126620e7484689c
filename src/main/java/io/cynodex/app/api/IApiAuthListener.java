/*
 * Callbacks that AuthResultWrapper calls after a login succeeds or fails.
 */
package io.cynodex.app.api;

import io.cynodex.app.models.SessionInfo;

public interface  IApiAuthListener {
    public void onLoginSuccess(SessionInfo sessionInfo);
    public void onLoginFail(String error);
}
