// Stand-in for the Braintree API: PayPal answers at once with the sandbox buyer below.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalAccountNonce;

public final class PayPal {
    private static final String EMAIL = "sandbox-buyer@example.com";

    public static void authorizeAccount(BraintreeFragment fragment) {
        PayPalAccountNonce nonce = new PayPalAccountNonce(EMAIL);
        fragment.post(PaymentMethodNonceCreatedListener.class, listener -> listener.onPaymentMethodNonceCreated(nonce));
    }
}
