// Stand-in for the Braintree API: the gateway refused the request; the response is its message.
package com.braintreepayments.api.exceptions;

public class ErrorWithResponse extends Exception {
    private final int statusCode;

    public ErrorWithResponse(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorResponse() {
        return getMessage();
    }
}
