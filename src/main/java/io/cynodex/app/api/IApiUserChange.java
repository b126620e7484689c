/*
 * Called with the new user after each successful login response.
 */
package io.cynodex.app.api;

import io.cynodex.app.models.User;

public interface IApiUserChange {
    public void onUserInfoChange(User info);
}
