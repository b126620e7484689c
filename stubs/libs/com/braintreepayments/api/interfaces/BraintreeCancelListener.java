// Stand-in for the Braintree API: told when PayPal or Venmo is cancelled (never here).
package com.braintreepayments.api.interfaces;

public interface BraintreeCancelListener extends BraintreeListener {
    void onCancel(int requestCode);
}
