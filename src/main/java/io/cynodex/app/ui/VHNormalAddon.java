/*
 * Binds an addon row where the user picks one radio choice: leave out, add or extra, each shown
 * only if the addon's type allows it. setData hides the buttons, restores the check from the
 * addon's value with the group listener detached, then labels the allowed choices and adds prices.
 * onCheckedChanged writes the chosen code back into the bound Addon and passes the holder to the
 * IOnChangeListener. The Addon is changed in place, so any code holding the same object sees the
 * choice.
 */
package io.cynodex.app.ui;

import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.IOnChangeListener;
import io.cynodex.app.models.Addon;
import io.cynodex.app.utils.YamFormatUtils;

public class VHNormalAddon extends VHAddonBase implements RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "VHNAddon";
    private TextView lblName;
    private RadioButton rbAdd;
    private RadioButton rbNotAdd;
    private RadioButton rbExtra;
    private RadioGroup rgValues;
    /**
     * The addon from the latest setData. onCheckedChanged writes the user's choice into it.
     */
    private Addon mAddon = null;
    private IOnChangeListener listener;

    public VHNormalAddon(View itemView, IOnChangeListener changeListener) {
        super(itemView);
        this.listener = changeListener;
        setupView(itemView);
    }

    private void setupView(View view) {
        lblName = view.findViewById(R.id.lblName);
        rbAdd = view.findViewById(R.id.rbAdd);
        rbNotAdd = view.findViewById(R.id.rbNotAdd);
        rbExtra = view.findViewById(R.id.rbExtra);
        rgValues = view.findViewById(R.id.rgValues);

        // All choices start hidden, and setData shows the ones the addon type allows.
        rbNotAdd.setVisibility(View.GONE);
        rbAdd.setVisibility(View.GONE);
        rbExtra.setVisibility(View.GONE);
        // The holder itself handles check changes in the group.
        rgValues.setOnCheckedChangeListener(this);

    }

    public void setData(Addon a) {
        this.mAddon = a;
        // A recycled holder may show another addon's choices: they start hidden again, and the
        // check shows this addon's value without writing to it.
        rbNotAdd.setVisibility(View.GONE);
        rbAdd.setVisibility(View.GONE);
        rbExtra.setVisibility(View.GONE);
        rgValues.setOnCheckedChangeListener(null);
        // Stored values of EXTRA or more, including EXTRA plus ADD from onCheckedChanged, map back
        // to rbExtra. Any value not matched clears the check with -1.
        rgValues.check(a.value >= Addon.EXTRA ? R.id.rbExtra : a.value == Addon.ADD ? R.id.rbAdd : a.value == Addon.NO_ADD ? R.id.rbNotAdd : -1);
        rgValues.setOnCheckedChangeListener(this);

        lblName.setText(a.name);

        Log.d(TAG, "setData: Name " + a.name + " - type: " + a.type +" - " + a.price);

        // type bit 1: can be left out
        if (a.isAddonType(Addon.NO_ADD)) {
            String noAddon = App.getAppContext().getString(R.string.no_add);

            rbNotAdd.setText(noAddon);
            rbNotAdd.setVisibility(View.VISIBLE);

            if (a.extra != null) {
                if (a.extra.equals("default")) {
                    // Checking a button goes through the group listener that was just reattached,
                    // so a "default" addon has its value written and the listener notified during
                    // binding. When several choices are marked default, the last one checked here
                    // wins.
                    rbNotAdd.setChecked(true);
                }
            }


        }
        // type bit 2: can be added
        if (a.isAddonType(Addon.ADD)) {
            String addAddon = App.getAppContext().getString(R.string.add);
            String ttlPriceStr = "";
            // A positive price is shown after the label in a small colored font. A zero or
            // negative price shows the label alone.
            if (mAddon.price > 0) {
                ttlPriceStr = addAddon + " <small><font color='#10abeb'>" + YamFormatUtils.getMoney((float) mAddon.price) + "</font></small>";
            } else {
                ttlPriceStr = addAddon;
            }
            // Html.fromHtml turns the markup into spans, which the SPANNABLE buffer keeps.
            rbAdd.setText(Html.fromHtml(ttlPriceStr), TextView.BufferType.SPANNABLE);
            rbAdd.setVisibility(View.VISIBLE);

            if (a.extra != null) {
                if (a.extra.equals("default")) {
                    rbAdd.setChecked(true);
                }
            }


        }
        // type bit 4: can be added as extra
        if (a.isAddonType(Addon.EXTRA)) {
            String extraAddon = App.getAppContext().getString(R.string.extra);

            // Extra costs the price again on top of the add price when the type also allows add.
            // For example, a price of 10 shows as 20 on the extra choice but 10 on the add choice.
            float addonExtraValue = (float) mAddon.price;

            if (mAddon.isAddonType(Addon.ADD)) {
                addonExtraValue += mAddon.price;
            }

            String ttlPriceStr = "";
            if (addonExtraValue > 0) {
                ttlPriceStr = extraAddon + " <small><font color='#10abeb'>" + YamFormatUtils.getMoney(addonExtraValue) + "</font></small>";
            } else {
                ttlPriceStr = extraAddon;
            }

            rbExtra.setText(Html.fromHtml(ttlPriceStr), TextView.BufferType.SPANNABLE);
            rbExtra.setVisibility(View.VISIBLE);

            if (a.extra != null) {
                if (a.extra.equals("default")) {
                    rbExtra.setChecked(true);
                }
            }
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Cleared first so that any id the switch does not match leaves the value at 0.
        mAddon.value = 0;

        switch (i) {
            case R.id.rbNotAdd: {
                mAddon.value = Addon.NO_ADD;
                break;
            }
            case R.id.rbAdd: {
                mAddon.value = Addon.ADD;
                break;
            }
            case R.id.rbExtra: {
                mAddon.value = Addon.EXTRA;
                if (mAddon.isAddonType(Addon.ADD)) {
                    // Matches the extra price shown in setData: EXTRA plus ADD when the addon can
                    // also be added.
                    mAddon.value += Addon.ADD;
                }

                break;
            }

            default:
                // Covers -1, which the group reports when no button is checked.
                mAddon.value = 0;
                break;
        }

        if (listener != null) {
            // Passes this holder, so the listener can read the row that changed.
            listener.onChange(this);
        }
    }

}
