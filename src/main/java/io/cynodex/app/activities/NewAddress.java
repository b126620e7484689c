/*
 * Form screen for entering or editing one postal address and sending it to the server for the
 * signed-in user. onCreate expects an extras bundle. An Address under "address" pre-fills the form
 * and is the object the form later writes back into; otherwise a fresh Address is used. addAddress
 * validates the required fields, copies the form into that Address through getAddressInfo and
 * posts it with UserService; on success, the new address id goes back to the caller as the
 * activity result. Touches outside the focused text field close the soft keyboard.
 */
package io.cynodex.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiService;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.UserService;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.models.Address;
import io.cynodex.app.models.ApiResult;

public class NewAddress extends CustomActivity {

    private TextInputEditText
            txtAlias,
            txtFullName,
            txtAddressLine1,
            txtAddressLine2,
            txtCity,
            txtState,
            txtZipCode;

    private Spinner spnCountry;
    private Button btnNewAddress;
    private Checkable chkPrimary;
    /**
     * Edited in place: getAddressInfo writes the form values onto it, so fields the form does not
     * show keep the values of the passed address.
     */
    private Address address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_address);
        setupView();

        Bundle bundle = this.getIntent().getExtras();
        // getExtras must be non-null here. A missing "address" entry yields null, which leads to a
        // new Address.
        address = (Address) bundle.getSerializable("address");

        if(address != null){
            updateFromAddress(address);
        }else{
            address = new Address();
        }

    }

    private void setupView() {
        txtAlias        = findViewById(R.id.txtAlias);
        txtFullName     = findViewById(R.id.txtFullName);
        txtAddressLine1 = findViewById(R.id.txtAddressLine1);
        txtAddressLine2 = findViewById(R.id.txtAddressLine2);
        txtCity         = findViewById(R.id.txtCity);
        txtState        = findViewById(R.id.txtState);
        txtZipCode      = findViewById(R.id.txtZipCode);
        spnCountry      = findViewById(R.id.spnCountry);
        btnNewAddress   = findViewById(R.id.btnNewAddress);
        chkPrimary      = findViewById(R.id.chkPrimary);
    }

    private void updateFromAddress(Address address){
        txtAlias.setText(address.getAlias());
        txtFullName.setText(address.getFullName());
        txtAddressLine1.setText(address.getAddressLine1());
        txtAddressLine2.setText(address.getAddressLine2());
        txtCity.setText(address.getCity());
        txtState.setText(address.getState());
        txtZipCode.setText(address.getZipCode());
        chkPrimary.setChecked(address.isPrimary());

            // Spinner position 1 holds Mexico and position 0 the USA. "MX" or "México" select 1,
            // and anything else selects 0. getAddressInfo writes back "USA" or "México", so a
            // loaded "MX" is saved as "México".
            if(address.getCountry().equals("MX") || address.getCountry().equals("México")){
                spnCountry.setSelection(1);
            }else {
                spnCountry.setSelection(0);
            }

    }

    /**
     * Takes the clicked View, which is the signature a layout's onClick attribute requires.
     */
    public void addAddress(View v) {

        if(!isValid()) return;

        Address address = getAddressInfo();
        UserService userService = new UserService(this);
        userService.addAddress(ApiService.getInstance().getUserInfo().id, address, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                Intent intent = new Intent();
                // The caller receives the id the server assigned, read from result.address.
                intent.putExtra("addressId", result.address.getAddressId());
                setResult(RESULT_OK, intent);
                App.getApp().postCommand(3003, null);
                finish();
            }

            @Override
            public void onApiActionResponseError(String error) {
                Toast.makeText(getApplicationContext(),"Error: " + error,Toast.LENGTH_SHORT).show();
            }
        });
    }

    private Address getAddressInfo() {
        address.setAlias(txtAlias.getText().toString());
        address.setFullName(txtFullName.getText().toString());
        address.setAddressLine1(txtAddressLine1.getText().toString());
        address.setAddressLine2(txtAddressLine2.getText().toString());
        address.setCity(txtCity.getText().toString());
        address.setState(txtState.getText().toString());
        address.setZipCode(txtZipCode.getText().toString());
        address.setPrimary(chkPrimary.isChecked());
        // Position 0 maps to "USA"; any other position maps to "México".
        if(spnCountry.getSelectedItemPosition() == 0){
            address.setCountry("USA");
        }else{
            address.setCountry("México");
        }
        return address;
    }

    private boolean isValid() {
        boolean valid = true;
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake_wobble);

        for(TextInputEditText txtField : new TextInputEditText[]{txtAlias, txtFullName, txtAddressLine1, txtCity, txtState, txtZipCode}){

            // Reset errors.
            txtField.setError(null);

            // Check for a non-blank value.
            if (TextUtils.isEmpty(txtField.getText())
                    || TextUtils.getTrimmedLength(txtField.getText()) == 0) {
                valid = false;
                txtField.setError( getResources().getString(R.string.required_field) );
                txtField.setAnimation(shake);
            }
        }

        return valid;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only release and move events are examined.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) {
            View v = getCurrentFocus();
            if (v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
                int scrcoords[] = new int[2];
                v.getLocationOnScreen(scrcoords);
                // Converts the raw screen point into the field's parent coordinates. For a field
                // at screen x 100 with left 20 and right 220, a touch at raw x 50 gives 50 + 20 -
                // 100 = -30, which is outside 20..220, so the keyboard hides.
                float x = ev.getRawX() + v.getLeft() - scrcoords[0];
                float y = ev.getRawY() + v.getTop() - scrcoords[1];
                if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                    ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getWindow().getDecorView().getApplicationWindowToken(), 0);
            }
        }
        // The event is always passed on, so the touch still reaches its target.
        return super.dispatchTouchEvent(ev);
    }

}
