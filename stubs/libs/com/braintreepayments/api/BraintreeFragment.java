// Stand-in for the Braintree API, a plain payment gateway where no money moves: it checks the
// shape of the authorization the backend gave and hands its listeners the configuration and the
// nonces or errors of Card, PayPal and Venmo, always on the main looper.
package com.braintreepayments.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.ConfigurationListener;
import com.braintreepayments.api.models.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class BraintreeFragment {
    private final List<BraintreeListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BraintreeFragment() {
    }

    /** Takes a tokenization key or client token of the sandbox or production environment. */
    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        if (authorization == null || !authorization.startsWith("sandbox_") && !authorization.startsWith("production_")) {
            throw new InvalidArgumentException("Tokenization Key or client token was invalid.");
        }
        BraintreeFragment fragment = new BraintreeFragment();
        fragment.post(ConfigurationListener.class, listener -> listener.onConfigurationFetched(new Configuration()));
        return fragment;
    }

    public <T extends BraintreeListener> void addListener(T listener) {
        listeners.add(listener);
    }

    public <T extends BraintreeListener> void removeListener(T listener) {
        listeners.remove(listener);
    }

    /** Calls, on the main looper, every listener of that type registered by then. */
    <T> void post(Class<T> type, Consumer<T> call) {
        handler.post(() -> {
            for (BraintreeListener listener : new ArrayList<>(listeners)) {
                if (type.isInstance(listener)) call.accept(type.cast(listener));
            }
        });
    }
}
