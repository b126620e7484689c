package io.cynodex.app.utils;

/**
 * code is the HTTP status, or -1 for a transport failure with its message in response.
 */
public class HttpResult {
    public int code;
    public String response;

    public HttpResult(int code, String response) {
        this.code = code;
        this.response = response;
    }
}
