/*
 * Binds an addon whose choices come from a pipe-separated options string. The choices are shown as
 * a checkable list that allows several picks when the addon type has OPTIONS, and one pick
 * otherwise. Each setData builds a new adapter and click listener for the bound Addon. Clicks
 * write into the Addon's optionsSelected list and value, then notify the IOnChangeListener. A
 * "default" addon gets its first option checked and recorded while binding.
 */
package io.cynodex.app.ui;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import io.cynodex.app.R;
import io.cynodex.app.api.IOnChangeListener;
import io.cynodex.app.models.Addon;
import io.cynodex.app.utils.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class VHOptionsAddon extends VHAddonBase {


    private static final String TAG = "VHOptAddons";
    private TextView lblName;
    private ListView lstAddons;
    private Addon mAddon = null;
    private IOnChangeListener listener;
    private ArrayList<String> options;

    /**
     * Replaced on every setData with one built from the current options.
     */
    OptionsAddonsAdapter adapter;

    public VHOptionsAddon(View itemView, IOnChangeListener changeListener) {
        super(itemView);

        this.listener = changeListener;
        setupView(itemView);
    }

    private void setupView(View view) {

        lblName = view.findViewById(R.id.lblName);
        lstAddons = view.findViewById(R.id.lstAddons);

    }

    public void setData(Addon a) {

        Boolean isDefault = false;

        if (a.extra != null) {
            if (a.extra.equals("default")) {
                isDefault = true;
            }
        }


        this.mAddon = a;

        // The pipe is escaped because split takes a regex. "Small|Medium|Large" gives three rows,
        // and an empty string gives one empty row.
        options = new ArrayList<>(Arrays.asList(a.options.split("\\|")));
        Log.d(TAG, "setData: " + options);
        // type bit 8: several options may be chosen
        adapter = new OptionsAddonsAdapter(lblName.getContext(), options, a.isAddonType(Addon.OPTIONS));


        lstAddons.setAdapter(adapter);
        lblName.setText(a.name);

        if (a.isAddonType(Addon.OPTIONS)) {
            lstAddons.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
            lstAddons.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        lstAddons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CheckedTextView ctv = (CheckedTextView) view;
                Log.d(TAG, "onItemClick: Name: " + ctv.getText() + " - " + ctv.isChecked());

                // Any click, whether it checks or unchecks a row, sets the value to the addon's
                // type.
                mAddon.value = mAddon.type;

                // The ListView has already toggled the row before onItemClick runs, so isChecked
                // is the new state.
                if (ctv.isChecked()) {
                    mAddon.optionsSelected.add(options.get(i));
                    if (mAddon.isAddonType(Addon.OPTIONS_EX)) {
                        // With OPTIONS_EX, optionSelected holds the option checked most recently.
                        mAddon.optionSelected = options.get(i);
                    }
                } else {
                    // remove takes out the first list entry equal to this option text.
                    mAddon.optionsSelected.remove(options.get(i));
                }

                if (listener != null) {
                    listener.onChange(this);
                }

            }
        });


        // setItemChecked does not fire onItemClick, so the default choice is written into the
        // Addon by hand here.
        if (isDefault) {
            mAddon.value = mAddon.type;
            mAddon.optionsSelected.add(options.get(0));
            if (mAddon.isAddonType(Addon.OPTIONS_EX)) {
                mAddon.optionSelected = options.get(0);
            }
            lstAddons.setItemChecked(0, true);
        }

        // Called last, once the adapter and any default check are in place.
        UiUtils.setListViewHeightBasedOnChildren(lstAddons);

    }


}
