// Stand-in for the Braintree API: Venmo answers at once with the sandbox user below.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.VenmoAccountNonce;

public final class Venmo {
    private static final String USERNAME = "sandbox-venmo-user";

    public static void authorizeAccount(BraintreeFragment fragment, boolean vault) {
        VenmoAccountNonce nonce = new VenmoAccountNonce(USERNAME);
        fragment.post(PaymentMethodNonceCreatedListener.class, listener -> listener.onPaymentMethodNonceCreated(nonce));
    }
}
