// Stand-in for the Braintree API: the card typed in (CardForm has already checked it).
package com.braintreepayments.api.models;

public class CardBuilder {
    private String cardNumber, cvv, expirationMonth, expirationYear;

    public CardBuilder cardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        this.cvv = cvv;
        return this;
    }

    public CardBuilder expirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
        return this;
    }

    public CardBuilder expirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
        return this;
    }

    /** Used by Card.tokenize. */
    public CardNonce tokenize() {
        return new CardNonce(cardNumber.substring(cardNumber.length() - 2));
    }
}
