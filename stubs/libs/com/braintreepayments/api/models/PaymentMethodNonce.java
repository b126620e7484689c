// Stand-in for the Braintree API: a one-time nonce for a payment method, prefix + 24 random
// lowercase alphanumerics.
package com.braintreepayments.api.models;

import java.security.SecureRandom;

/**
 * The nonce is drawn locally with SecureRandom; real Braintree nonces come from the gateway.
 */
public abstract class PaymentMethodNonce {
    private static final String ALPHANUMERICS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String nonce;
    private final String description;

    protected PaymentMethodNonce(String prefix, String description) {
        StringBuilder nonce = new StringBuilder(prefix);
        for (int i = 0; i < 24; i++) nonce.append(ALPHANUMERICS.charAt(RANDOM.nextInt(ALPHANUMERICS.length())));
        this.nonce = nonce.toString();
        this.description = description;
    }

    public String getNonce() {
        return nonce;
    }

    public String getDescription() {
        return description;
    }
}
