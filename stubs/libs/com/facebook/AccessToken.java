// Stand-in for the Facebook SDK: the token of a login, "facebook:" + email here.
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
