// Stand-in for the Braintree API: the nonce of a Venmo account ("tokenvm_..."), described by its username.
package com.braintreepayments.api.models;

public class VenmoAccountNonce extends PaymentMethodNonce {
    private final String username;

    public VenmoAccountNonce(String username) {
        super("tokenvm_", username);
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
