// Stand-in for the Braintree API: the nonce of a PayPal account ("tokenpp_..."), described by its email.
package com.braintreepayments.api.models;

public class PayPalAccountNonce extends PaymentMethodNonce {
    private final String email;

    public PayPalAccountNonce(String email) {
        super("tokenpp_", email);
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
