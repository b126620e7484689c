// Stand-in for the Braintree API: the gateway configuration; Venmo is always enabled here.
package com.braintreepayments.api.models;

import android.content.Context;

public class Configuration {

    public VenmoConfiguration getPayWithVenmo() {
        return new VenmoConfiguration();
    }

    public static class VenmoConfiguration {
        public boolean isEnabled(Context context) {
            return true;
        }
    }
}
