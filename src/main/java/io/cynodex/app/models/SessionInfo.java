/*
 * Session payload: a boxed user flag starting false, user info, expiry and token.
 */
package io.cynodex.app.models;

public class SessionInfo {
    public Boolean user = false;
    public User userInfo = null;
    public int expire = 0;
    public String token = null;
}
