/*
 * Binds an addon whose value is free text typed by the user. A single TextWatcher, added once when
 * the holder is built, copies the whole field text into the bound Addon's optionSelected after
 * each edit. setData points the holder at another Addon and fills the field from it.
 */
package io.cynodex.app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.cynodex.app.R;
import io.cynodex.app.api.IOnChangeListener;
import io.cynodex.app.models.Addon;

public class VHValueAddon extends VHAddonBase {

    private static final String TAG = "VHVAddon";
    private TextView lblName;

    private IOnChangeListener listener;
    /**
     * Null until the first setData. The watcher writes into whichever addon this holds.
     */
    private Addon mAddon;

    public VHValueAddon(View itemView, IOnChangeListener changeListener) {
        super(itemView);
        this.listener = changeListener;
        setupView(itemView);
    }

    private void setupView(View view) {
        lblName = view.findViewById(R.id.lblName);
        // The field is not kept in a field here, so setData looks it up again by id.
        EditText text = view.findViewById(R.id.txtValue);


        // Added only once per holder, so rebinding does not stack watchers.
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mAddon != null) {
                    // Stores the full current text; typing "no onions" leaves optionSelected as
                    // "no onions".
                    mAddon.optionSelected = editable.toString();
                }

            }
        });

    }

    public void setData(Addon a) {
        // The field shows this addon's own text; the watcher writes to no addon while it is set.
        this.mAddon = null;
        ((EditText) itemView.findViewById(R.id.txtValue)).setText(a.optionSelected);
        this.mAddon = a;
        lblName.setText(a.name);

    }


}
