/*
 * A user's saved payment method: cash, PayPal, Venmo or a card, with the card brand in subtype.
 * getDrawable picks its icon and getParams builds its field set. getParamType and getPayData give
 * a payment kind and a JSON payload. getDrawable, getParamType and getPayData call type.equals, so
 * type must be non-null.
 */
package io.cynodex.app.models;

import android.content.ContentValues;

import io.cynodex.app.R;

public class PayMethod extends BaseModel {
    public static final String CARD_VISA = "visa";
    public static final String CARD_MASTERCARD = "mastercard";
    public static final String CARD_AMEX = "amex";
    public static final String CARD_DISCOVER = "discover";
    public static final String CARD_DINERS_CLUB = "diners club";
    public static final String CARD_JCB = "jcb";
    public static final String CARD_MAESTRO = "maestro";
    public static final String CARD_UNIONPAY = "unionpay";

    public int id_paymethod;
    public int id_user;
    public String type;
    public String subtype;
    public String extra;
    public String description;
    public String token;
    public double commision = 0;
    public String bill;
    public String alias;

    /**
     * type is tested before subtype, so cash, PayPal and Venmo ignore subtype. Otherwise subtype
     * must be non-null. It is lowercased with the default locale, so "Diners Club" matches
     * CARD_DINERS_CLUB, and any unlisted brand gets bt_ic_unknown.
     */
    public int getDrawable() {
        if(type.equals("cash"))
            return R.drawable.ic_cash_icon;

        if(type.equals("paypal"))
            return R.drawable.ic_paypal;

        if(type.equals("venmo"))
            return R.drawable.ic_venmo;

        switch (subtype.toLowerCase()) {
            case PayMethod.CARD_VISA:
                return R.drawable.bt_ic_visa;
            case PayMethod.CARD_MASTERCARD:
                return R.drawable.bt_ic_mastercard;
            case PayMethod.CARD_AMEX:
                return R.drawable.bt_ic_amex;
            case PayMethod.CARD_DISCOVER:
                return R.drawable.bt_ic_discover;
            case PayMethod.CARD_DINERS_CLUB:
                return R.drawable.bt_ic_diners_club;
            case PayMethod.CARD_JCB:
                return R.drawable.bt_ic_jcb;
            case PayMethod.CARD_MAESTRO:
                return R.drawable.bt_ic_maestro;
            case PayMethod.CARD_UNIONPAY:
                return R.drawable.bt_ic_unionpay;
            default:
                return R.drawable.bt_ic_unknown;
        }
    }

    /**
     * alias, type and description are always put, null or not; subtype and extra are added only
     * when non-null.
     */
    public ContentValues getParams() {
        ContentValues params  = new ContentValues();
        params.put("alias", this.alias);
        params.put("type", this.type);
        params.put("description", this.description);
        if(this.subtype != null)
            params.put("subtype", this.subtype);
        if(this.extra != null)
            params.put("extra", this.extra);
        return params;
    }

    public String getParamType() {
        if(this.type.equals("cash"))
            return "cash";
        return "online";
    }

    /**
     * bill is spliced in unquoted, so bill "20" gives {"bill":20}; other types send the id, as in
     * {"payMethodId":12}.
     */
    public String getPayData() {
        if(this.type.equals("cash"))
             return "{\"bill\":" + bill + "}";

        return "{\"payMethodId\":" + id_paymethod + "}";
    }
}
