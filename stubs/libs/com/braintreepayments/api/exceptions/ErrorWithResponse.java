// Stand-in for the Braintree API: the gateway refused the request; the response is its message.
package com.braintreepayments.api.exceptions;

public class ErrorWithResponse extends Exception {
    public ErrorWithResponse(String message) {
        super(message);
    }

    public String getErrorResponse() {
        return getMessage();
    }
}
