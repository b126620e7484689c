// Stand-in for the Braintree API: answers with a CardNonce of the card typed in.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.CardNonce;

public final class Card {

    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        CardNonce nonce = cardBuilder.tokenize();
        fragment.post(PaymentMethodNonceCreatedListener.class, listener -> listener.onPaymentMethodNonceCreated(nonce));
    }
}
