/*
 * Shows a single-choice country list with OK and Cancel buttons and preselects a row from the
 * SIM's country code. Each row tap and button press goes to the NoticeDialogListener given through
 * setListener. The dialog keeps no choice of its own, so the listener has to track the last tapped
 * index itself.
 */
package io.cynodex.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import io.cynodex.app.App;
import io.cynodex.app.R;

import java.util.Locale;

public class CountryDialog extends DialogFragment {
    NoticeDialogListener mListener;
    /**
     * Field initializers run when the fragment object is constructed, so the SIM country is read
     * once from the application context and not again when the dialog is rebuilt.
     */
    TelephonyManager tm = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
    String countryCode = tm.getSimCountryIso();
    private int defaultCheck = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // 0 es Mexico
        if (countryCode.toLowerCase(Locale.getDefault()).contains("mx")) {
            defaultCheck = 0;
        } else {
            defaultCheck = 1;
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_country)
                .setSingleChoiceItems(R.array.countries, defaultCheck, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        mListener.onDialogItemSelected(dialog, which, null);
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        mListener.onDialogPositiveClick(dialog);
                    }

                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(dialog);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Must be called before the dialog is shown, since all three click handlers call mListener
     * without a null check.
     */
    public void setListener(NoticeDialogListener listener) {
        mListener = listener;
    }
}
