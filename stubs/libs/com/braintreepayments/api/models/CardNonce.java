// Stand-in for the Braintree API: the nonce of a card ("tokencc_..."), described "ending in ••" + last two digits.
package com.braintreepayments.api.models;

public class CardNonce extends PaymentMethodNonce {
    CardNonce(String lastTwo) {
        super("tokencc_", "ending in ••" + lastTwo);
    }
}
