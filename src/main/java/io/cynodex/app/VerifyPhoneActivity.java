/*
 * Collects a phone number, sends it with a country dial prefix to the backend for verification,
 * then submits the code the user receives. Two cards take turns on screen: the phone card with
 * btnVerifyPhone, and the code card with btnVerifyCode. verifyPhone, btnHaveCode and changePhone
 * switch between them. The country spinner sets dialCode and is preselected from the network
 * country. After a successful code check, the activity either finishes or routes onward through
 * startMainActivity.
 */
package io.cynodex.app;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import io.cynodex.app.activities.LocationActivity;
import io.cynodex.app.api.ApiService;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.User;
import io.cynodex.app.utils.Config;

public class VerifyPhoneActivity extends CustomActivity {

    private static final String TAG = "VerPhone";
    /**
     * Only one of cardPhone and cardVerify is shown at a time; each is paired with the button of
     * the same step.
     */
    View cardPhone, cardVerify;
    EditText txtPhone;
    Spinner spnCountry;
    TextView txtCode;
    ImageView imgCountry;
    Button btnVerifyPhone, btnVerifyCode;
    /**
     * masked is read once from the field's starting text. dialCode is written only by the spinner
     * listener and prefixed to the number in verifyPhone.
     */
    String masked, dialCode;
    /**
     * changePhone and a successful code check unregister receiver and null it, so the second path
     * skips the unregister.
     */
    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);
        setupView();
    }

    private void setupView() {
        cardPhone = findViewById(R.id.cardPhone);
        cardVerify = findViewById(R.id.cardVerify);
        spnCountry = findViewById(R.id.spnCountry);
        txtCode = findViewById(R.id.txtCode);
        imgCountry = findViewById(R.id.imgCountry);
        btnVerifyPhone = findViewById(R.id.btnVerifyPhone);
        btnVerifyCode = findViewById(R.id.btnVerifyCode);

        setTouchNClick(R.id.btnVerifyLater);
        setTouchNClick(R.id.btnVerifyPhone);
        setTouchNClick(R.id.btnVerifyCode);
        setTouchNClick(R.id.btnChangePhone);
        setTouchNClick(R.id.btnHaveCode);

        cardVerify.setVisibility(View.GONE);
        txtPhone = findViewById(R.id.txtPhone);
        // The watcher inserts formatting characters as the user types, which is why verifyPhone
        // strips every non-digit before sending.
        txtPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        masked = txtPhone.getText().toString();
        // The listener is attached before the setSelection calls below, so that preselection
        // reaches it and sets both dialCode and the flag.
        spnCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 maps to "+1" and every other position maps to "+52". dialCode
                // stays unset until this listener has fired.
                if (position == 0) {
                    dialCode = "+1";
                    imgCountry.setImageDrawable(getDrawable(R.drawable.ic_united_states));
                } else {
                    dialCode = "+52";
                    imgCountry.setImageDrawable(getDrawable(R.drawable.ic_mexico));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // getNetworkCountryIso returns a lowercase ISO code. Only "us" selects position 0; any
        // other value, including an empty one, selects position 1.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getNetworkCountryIso();
        if (countryCode != null && !countryCode.isEmpty() && countryCode.equals("us")) {
            Log.d(TAG, "usa");
            spnCountry.setSelection(0);
        } else {
            Log.d(TAG, "México");
            spnCountry.setSelection(1);
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnVerifyPhone:
                verifyPhone();
                break;
            case R.id.btnChangePhone:
                changePhone();
                break;
            // Shows the code step without sending a new verification request, for a user who
            // already holds a code.
            case R.id.btnHaveCode:
                cardPhone.setVisibility(View.GONE);
                cardVerify.setVisibility(View.VISIBLE);
                btnVerifyPhone.setVisibility(View.GONE);
                btnVerifyCode.setVisibility(View.VISIBLE);
                break;
            case R.id.btnVerifyCode:
                verifyCode();
                break;
            // Leaves without touching phone_checked.
            case R.id.btnVerifyLater:
                startMainActivity();
                break;
        }
    }

    /**
     * Go back to the phone inputs
     */
    private void changePhone() {
        cardPhone.setVisibility(View.VISIBLE);
        cardVerify.setVisibility(View.GONE);
        btnVerifyPhone.setVisibility(View.VISIBLE);
        btnVerifyCode.setVisibility(View.GONE);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch keeps the card switch above in effect.
        try {
            unregisterReceiver(receiver);
            receiver = null;
        } catch (Exception e) {
        }
    }

    /**
     * Verify code input to confirm phone
     */
    private void verifyCode() {
        // Spaces are removed before sending, so "12 34" is posted as "code=1234".
        ApiService.getInstance().post("user.verifyCode", "code=" + trimSpaces(txtCode.getText() + "") , new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                // When the launching intent carries finish=true, the screen simply closes back to
                // its caller; otherwise it routes on through startMainActivity.
                Bundle b = getIntent().getExtras();
                User user = ApiService.getInstance().getUserInfo();

                if (receiver != null) {
                    try {
                        unregisterReceiver(receiver);
                        receiver = null;
                    } catch (Exception e) {
                    }
                }
                // Sets the flag on the User returned by getUserInfo before leaving the screen.
                user.phone_checked = true;
                if (b != null && b.getBoolean("finish", false)) {
                    finish();
                } else {
                    startMainActivity();
                }
            }

            @Override
            public void onApiActionResponseError(String errorMessage) {
                Toast.makeText(VerifyPhoneActivity.this, "Error:" + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startMainActivity() {
        // Posting to the main looper runs the activity switch on the UI thread, even when this is
        // called from an API callback.
        Handler mHandler = new Handler(getMainLooper());
        Log.d(TAG, "startMainActivity: Iniciando Main or Location activity.....");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Location location = (Location) Config.getInstance().getValue("location");
                Log.d(TAG, "run: ya tenemos location: " + location);
                // Store builds always open MainActivity. Other builds open LocationActivity when
                // Config holds no "location" value, and MainActivity when it does.
                Intent intent = App.isStoreApp() ? new Intent(VerifyPhoneActivity.this, MainActivity.class) : (location == null) ? new Intent(VerifyPhoneActivity.this, LocationActivity.class) : new Intent(VerifyPhoneActivity.this, MainActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so Back does not return to verification.
                finish();
            }
        });
    }

    /**
     * Used to remove whitespaces from the verification code
     */
    private String trimSpaces(String actual) {
        // Builds the result character by character and drops only ' '; tabs and other whitespace
        // are kept.
        String spaceless = "";
        for (int i = 0; i < actual.length(); i++) {
            char c = actual.charAt(i);
            if (!(c == ' ')) {
                spaceless += actual.charAt(i);
            }
        }
        return spaceless;
    }

    /**
     * Send the entered phone number with its country code to be verified
     */
    private void verifyPhone() {
        // The screen switches to code entry before the request completes. On error only a toast
        // appears, and the code card stays visible.
        cardPhone.setVisibility(View.GONE);
        cardVerify.setVisibility(View.VISIBLE);
        btnVerifyPhone.setVisibility(View.GONE);
        btnVerifyCode.setVisibility(View.VISIBLE);
        ApiService apiService = ApiService.getInstance();
        ContentValues values = new ContentValues();
        // For example, "(555) 123-4567" with dialCode "+1" becomes "+15551234567".
        String phone = txtPhone.getText().toString().replaceAll("\\D", "");
        phone=dialCode+phone;
        values.put("phone", phone);
        apiService.post("user.verifyPhone", values, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
            }

            @Override
            public void onApiActionResponseError(String errorMessage) {
                Toast.makeText(VerifyPhoneActivity.this, "Error:" + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hide the keyboard when touching outside the focused text field
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        // Acts only on release or drag events while an EditText outside android.webkit holds
        // focus.
        if (v != null &&
                (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Maps the raw screen touch into the view's parent coordinates so it can be compared
            // with getLeft through getBottom. For example, a view at screen x 100 with left 20,
            // touched at raw x 90, gives 90 + 20 - 100 = 10. That is less than 20, so the touch is
            // outside and the keyboard is hidden.
            float x = event.getRawX() + v.getLeft() - scrcoords[0];
            float y = event.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getWindow().getDecorView().getApplicationWindowToken(), 0);
        }
        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent( event );
    }
}
