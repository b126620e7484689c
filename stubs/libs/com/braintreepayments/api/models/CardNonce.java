// Stand-in for the Braintree API: the nonce of a card ("tokencc_..."), described "ending in ••" + last two digits.
package com.braintreepayments.api.models;

public class CardNonce extends PaymentMethodNonce {
    private final String cardType;

    CardNonce(String cardType, String lastTwo) {
        super("tokencc_", "ending in ••" + lastTwo);
        this.cardType = cardType;
    }

    public String getCardType() {
        return cardType;
    }
}
