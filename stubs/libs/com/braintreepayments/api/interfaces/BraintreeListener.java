// Stand-in for the Braintree API: what every listener of a BraintreeFragment is.
package com.braintreepayments.api.interfaces;

public interface BraintreeListener {
}
