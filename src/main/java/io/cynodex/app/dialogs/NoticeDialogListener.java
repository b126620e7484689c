/*
 * Callbacks that CountryDialog and SortByDialog send their row taps and their OK and Cancel
 * presses to.
 */
package io.cynodex.app.dialogs;

import android.content.DialogInterface;

public interface NoticeDialogListener {
    void onDialogPositiveClick(DialogInterface dialog);
    void onDialogNegativeClick(DialogInterface dialog);
    void onDialogItemSelected(DialogInterface dialog, int position, Object item);
}
