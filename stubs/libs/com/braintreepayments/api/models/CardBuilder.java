// Stand-in for the Braintree API: the card typed in, checked as the gateway would: a number of
// 12-19 digits passing the Luhn check, an expiry month not yet past, a cvv of 3 or 4 digits.
package com.braintreepayments.api.models;

import com.braintreepayments.api.exceptions.ErrorWithResponse;

import java.util.Calendar;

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
    public CardNonce tokenize() throws ErrorWithResponse {
        String number = String.valueOf(cardNumber);
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            throw new ErrorWithResponse(422, "Credit card number is invalid");
        }
        if (!String.valueOf(expirationMonth).matches("0?[1-9]|1[0-2]") || !String.valueOf(expirationYear).matches("\\d{2}|\\d{4}")) {
            throw new ErrorWithResponse(422, "Expiration date is invalid");
        }
        int month = Integer.parseInt(expirationMonth), year = Integer.parseInt(expirationYear);
        if (year < 100) year += 2000;
        Calendar now = Calendar.getInstance();
        if (year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            throw new ErrorWithResponse(422, "Expiration date is invalid");
        }
        if (!String.valueOf(cvv).matches("\\d{3,4}")) {
            throw new ErrorWithResponse(422, "CVV must be 3 or 4 digits");
        }
        return new CardNonce(cardType(number), number.substring(number.length() - 2));
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String cardType(String number) {
        if (number.startsWith("4")) return "Visa";
        if (number.matches("3[47].*")) return "American Express";
        if (number.matches("(5[1-5]|2[2-7]).*")) return "MasterCard";
        if (number.matches("(6011|65|64[4-9]).*")) return "Discover";
        if (number.matches("35.*")) return "JCB";
        if (number.matches("3[0689].*")) return "Diners";
        return "Unknown";
    }
}
