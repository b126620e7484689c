/*
 * Single-choice "sort by" dialog that preselects a row from the "defaultItem" argument. It
 * forwards each row tap, OK press and Cancel press to the NoticeDialogListener set through
 * setListener, passing the tapped row index with a null item. It keeps no selection of its own.
 */
package io.cynodex.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import io.cynodex.app.R;

public class SortByDialog extends DialogFragment {
    public static int MAX_PRICE = 3;
    public static int MIN_PRICE = 2;
    public static int RELEVANCE = 1;
    /**
     * Never assigned, so it holds the int default 0.
     */
    public static int DISTANCE;
    NoticeDialogListener mListener;
    private int defaultCheck = 0;

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments must be set before the dialog is created, because getArguments() is used
        // without a null check.
        defaultCheck =getArguments().getInt("defaultItem");

        // Stored values 4 and 5 are folded onto rows 2 and 3, the same indices as MIN_PRICE and
        // MAX_PRICE; any other value is used as the row index unchanged. For example, 5 preselects
        // row 3 and 1 preselects row 1.
        if (defaultCheck == 4) {
            defaultCheck = 2;
        } else if (defaultCheck == 5) {
            defaultCheck = 3;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sort_by)
                .setSingleChoiceItems(R.array.sort_by_array, defaultCheck, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onDialogItemSelected(dialog, which, null);
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPositiveClick(dialog);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(dialog);
                    }

                });
        return builder.create();
    }


    /**
     * Must be called before any tap, because the click handlers use mListener without a null
     * check.
     */
    public void setListener(NoticeDialogListener listener) {
        mListener = listener;
    }
}
