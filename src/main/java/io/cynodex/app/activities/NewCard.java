/*
 * Collects a new payment method (a card, a PayPal account or a Venmo account) through Braintree
 * and saves it on the server. A client token is fetched first, and the BraintreeFragment built
 * from it is what card tokenization and the PayPal and Venmo buttons use. Every path ends in
 * onPaymentMethodNonceCreated, which builds a PayMethod according to the nonce type and posts it
 * with the nonce through UserService. On success the activity returns the new method id to its
 * caller and finishes; on failure it stays open and shows a toast.
 */
package io.cynodex.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.Venmo;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.ConfigurationListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.VenmoAccountNonce;
import com.braintreepayments.cardform.OnCardFormSubmitListener;
import com.braintreepayments.cardform.utils.CardType;
import com.braintreepayments.cardform.view.CardForm;

import io.cynodex.app.R;
import io.cynodex.app.api.ApiService;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.UserService;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.PayMethod;

public class NewCard extends Activity implements PaymentMethodNonceCreatedListener, View.OnClickListener, ConfigurationListener, BraintreeCancelListener, BraintreeErrorListener {

    private static final String TAG = "NewCard";
    private CardForm form;
    private TextView txtAlias;
    /**
     * Null until the token response arrives; getServerToken is the only place that assigns it.
     */
    private BraintreeFragment mBraintreeFragment;
    private ImageButton btnPayPal;
    private ImageButton btnVenmo;
    private RelativeLayout vSeparator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_card);

        form = findViewById(R.id.bt_card_form);
        txtAlias = findViewById(R.id.txtAlias);
        btnPayPal = findViewById(R.id.btnPayPal);
        btnVenmo = findViewById(R.id.btnVenmo);
        vSeparator = findViewById(R.id.rlSeparator);

        btnPayPal.setOnClickListener(this);
        btnVenmo.setOnClickListener(this);
        // Venmo and its separator stay hidden unless onConfigurationFetched reports Venmo enabled.
        btnVenmo.setVisibility(View.GONE);
        vSeparator.setVisibility(View.GONE);

        // The token request is asynchronous, so the form below is set up before the Braintree
        // fragment exists.
        getServerToken();

        // Card number, expiry and CVV are mandatory; postal code and mobile number are not
        // collected as required fields.
        form.cardRequired(true)
                .expirationRequired(true)
                .cvvRequired(true)
                .postalCodeRequired(false)
                .mobileNumberRequired(false)
                .mobileNumberExplanation("SMS is required on this number")
                .actionLabel(getString(R.string.add_new_card))
                .setup(this);

        form.setOnCardFormSubmitListener(new OnCardFormSubmitListener() {
            @Override
            public void onCardFormSubmit() {
                // Submitting from the form's keyboard action runs the same validation and
                // tokenization as the button; the view argument is unused.
                addCard(null);
            }
        });
    }

    private void getServerToken() {

        ApiService.getInstance().get("gateway.token", new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult apiResult) {
                try {
                    // If newInstance throws InvalidArgumentException, the error is only logged and
                    // mBraintreeFragment stays null.
                    mBraintreeFragment = BraintreeFragment.newInstance(NewCard.this, apiResult.token);

                    //Braintree tokenization
                    mBraintreeFragment.addListener(NewCard.this);

                    //Errores
                    mBraintreeFragment.addListener(new BraintreeErrorListener() {
                        @Override
                        public void onError(Exception error) {
                            // Only ErrorWithResponse errors are reported here; other exception
                            // types are ignored by this listener.
                            if (error instanceof ErrorWithResponse) {
                                ErrorWithResponse errorWithResponse = (ErrorWithResponse) error;
                                Log.e(TAG, "onError: Error tokenizando tarjeta: " + errorWithResponse.getErrorResponse());
                                Toast.makeText(NewCard.this, "Error:" + errorWithResponse.getErrorResponse(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (InvalidArgumentException e) {
                    Log.e(TAG, "onCreate: Braintree error : " + e.getMessage());
                }
            }

            @Override
            public void onApiActionResponseError(String error) {
                Toast.makeText(NewCard.this, "Error getting token: " + error, Toast.LENGTH_SHORT).show();

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where the token never arrived.
        if (mBraintreeFragment != null)
            mBraintreeFragment.removeListener(this);
    }

    public void addCard(View view) {

        boolean valid = true;

        // Rejects both an empty alias and one made only of whitespace.
        if (TextUtils.isEmpty(txtAlias.getText()) || TextUtils.getTrimmedLength(txtAlias.getText()) == 0) {
            txtAlias.setError(getString(R.string.required_field));
            valid = false;

        }

        // Validation runs even when the alias has already failed, so the alias error and the card
        // field errors appear together.
        form.validate();
        if (!form.isValid())
            valid = false;

        // Tokenization starts only when the alias and every required card field pass.
        if (!valid)
            return;

        CardBuilder cardBuilder = new CardBuilder()
                .cardNumber(form.getCardNumber())
                .cvv(form.getCvv())
                .expirationYear(form.getExpirationYear())
                .expirationMonth(form.getExpirationMonth());

        // The outcome comes back asynchronously, through onPaymentMethodNonceCreated on success or
        // an error listener on failure.
        Card.tokenize(mBraintreeFragment, cardBuilder);


    }

    public void scanCard(View view) {

        // Does nothing when card scanning is unavailable.
        if (form.isCardScanningAvailable()) {
            form.scanCard(this);
        }
    }

    /**
     * Esto es llamado cuando el token es generado
     * @param paymentMethodNonce
     */
    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        String nonce = paymentMethodNonce.getNonce();
        // Dispatches on the nonce's concrete type; a nonce of any other type is not saved.
        if (paymentMethodNonce instanceof CardNonce) {
            saveCardMethod(nonce);

        } else if (paymentMethodNonce instanceof PayPalAccountNonce) {
            savePayPalMethod((PayPalAccountNonce) paymentMethodNonce, nonce);

        } else if (paymentMethodNonce instanceof VenmoAccountNonce) {
            saveVenmoMethod((VenmoAccountNonce) paymentMethodNonce, nonce);

        }
    }

    //region Helpers Savings
    private void saveCardMethod(String nonce) {
        savePaymethod(getCardInfo(), nonce);
    }
    private void savePayPalMethod(PayPalAccountNonce nonce, String nonceStr) {

        savePaymethod(getPayPalInfo(nonce.getEmail(), nonce.getDescription()), nonceStr);

    }
    private void saveVenmoMethod(VenmoAccountNonce nonce, String nonceStr) {

        savePaymethod(getVenmoInfo(nonce.getUsername(), nonce.getDescription()), nonceStr);
    }

    private PayMethod getPayPalInfo(String email, String description) {

        PayMethod paymethod = new PayMethod();
        paymethod.alias = email;
        paymethod.type = "paypal";
        paymethod.description = description;
        return paymethod;
    }

    private PayMethod getVenmoInfo(String username, String description) {
        PayMethod paymethod = new PayMethod();
        paymethod.alias = username;
        paymethod.type = "venmo";
        paymethod.description = description;
        return paymethod;
    }

    private PayMethod getCardInfo() {
        String cardNumber = form.getCardNumber();
        CardType type = CardType.forCardNumber(cardNumber);
        PayMethod paymethod = new PayMethod();

        // For cards the alias is the user's text; the PayPal and Venmo paths use the email or
        // username instead.
        paymethod.alias = txtAlias.getText().toString();
        paymethod.type = "card";
        // Stores the name of the CardType constant detected from the card number.
        paymethod.subtype = type.name();
        // Keeps the last four digits; for example, "4111111111111111" becomes "1111".
        paymethod.description = cardNumber.substring(cardNumber.length() - 4);
        return paymethod;
    }

    private void savePaymethod(PayMethod paymethod, String nonce) {
        UserService userService = new UserService(NewCard.this);
        userService.addPayMethod(paymethod, nonce, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult apiResult) {
                Log.d(TAG, "onApiActionResponse: Tarjeta agregada: " + apiResult.pay_method);
                Intent result = new Intent();
                
                // The caller receives the server-assigned id under "methodId".
                result.putExtra("methodId",apiResult.pay_method.id_paymethod );
                setResult(RESULT_OK, result);
                Log.d(TAG, "onApiActionResponse: Se acabo lo de new Card ...");
                finish();
            }

            @Override
            public void onApiActionResponseError(String error) {
                // The activity stays open so the user can try again.
                Toast.makeText(NewCard.this, "Error:" + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //endregion

    /**
     * Se llama al obtener la configuracion de Braintree; muestra Venmo si esta habilitado
     * @param configuration
     */
    @Override
    public void onConfigurationFetched(Configuration configuration) {

        // Shows the Venmo button and its separator only when the fetched configuration reports
        // Venmo enabled for this context.
        if (configuration.getPayWithVenmo().isEnabled(this)) {
            btnVenmo.setVisibility(View.VISIBLE);
            vSeparator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCancel(int requestCode) {
        Log.d(TAG, "onCancel: " + requestCode);
    }

    @Override
    public void onError(Exception error) {
        Log.d(TAG, "onError: " + error);
        // Shows each reported error's message in a long toast.
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * PayPal / Venmo
     * @param v
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnPayPal) {
            // Both buttons use the fragment built from the server token; the resulting nonce
            // arrives in onPaymentMethodNonceCreated.
            PayPal.authorizeAccount(mBraintreeFragment);

        } else if (v.getId() == R.id.btnVenmo) {
            Venmo.authorizeAccount(mBraintreeFragment,true);

        }


    }

    /**
     * Ocultar el teclado si se toca fuera de un EditText
     * @param ev
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)    {


        // Same keyboard-hiding rule as the address screen: a release or move outside the focused
        // EditText hides the keyboard, and the event is still dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) {
            View v = getCurrentFocus();
            if (v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
                int scrcoords[] = new int[2];
                v.getLocationOnScreen(scrcoords);
                float x = ev.getRawX() + v.getLeft() - scrcoords[0];
                float y = ev.getRawY() + v.getTop() - scrcoords[1];

                if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())

                    ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getWindow().getDecorView().getApplicationWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent( ev );
    }


}
