// Stand-in for the Braintree API: checks the card typed in and answers with a CardNonce, or an
// ErrorWithResponse (422) naming the bad field, as the gateway would for an invalid card.
package com.braintreepayments.api;

import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.CardNonce;

public final class Card {

    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        try {
            CardNonce nonce = cardBuilder.tokenize();
            fragment.post(PaymentMethodNonceCreatedListener.class, listener -> listener.onPaymentMethodNonceCreated(nonce));
        } catch (ErrorWithResponse error) {
            fragment.post(BraintreeErrorListener.class, listener -> listener.onError(error));
        }
    }
}
