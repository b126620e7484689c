/*
 * Shows each Address of a list as one radio-style checked row. getView inflates
 * card_options_address_item only when no recycled view is given, wraps it in an OptionAddress
 * holder and stores the holder in the view's tag. Every call then fills that holder from the
 * address at the requested position. The adapter keeps no checked state of its own, because each
 * bind resets the row to unchecked.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import io.cynodex.app.R;
import io.cynodex.app.models.Address;

import java.util.List;

public class OptionsAddressAdapter extends ArrayAdapter<Address> {
    private static final String TAG = "OptsAddressAdp";
    private final Context mContext;
    private final List<Address> addresses;
    private final LayoutInflater li;

    public OptionsAddressAdapter(Context context, List<Address> addresses) {
        super(context, 0, addresses);
        Log.i(TAG, "Constructor: ");

        mContext = context;
        li = LayoutInflater.from(mContext);
        this.addresses = addresses;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        OptionAddress optionViewHolder;
        // A null convertView means there is no recycled row, so only then are the layout inflated
        // and the holder created; later calls fetch the same holder back through getTag.
        if (convertView == null) {
            Log.i(TAG, "convertview null : ");

            convertView = li.inflate(R.layout.card_options_address_item, null);
            optionViewHolder = new OptionAddress(convertView);
            setupView(convertView);
            convertView.setTag(optionViewHolder);
        } else
            {
                Log.i(TAG, "convertview : ");

                optionViewHolder = (OptionAddress) convertView.getTag();
            }
        optionViewHolder.setData(addresses.get(position));

        return convertView;
    }

    private class OptionAddress {
        View view;
        CheckedTextView lblListItem;

        public OptionAddress(View view) {
            this.view = view;

            lblListItem = view.findViewById(R.id.lblListItem);

        }

        public void setData(Address address) {
            Log.i(TAG, "setData: " + address);

            // Html.fromHtml renders the alias in bold above the first address line in small text.
            lblListItem.setText(Html.fromHtml("<p><b>" + address.getAlias() + "</b></p>" + "<small>"
                    + address.getAddressLine1() + "</small>"));
            lblListItem.setCheckMarkDrawable(R.drawable.abc_btn_radio_material);
            // Every bind clears the check, so a recycled row never carries over the checked state
            // of the address it showed before.
            lblListItem.setChecked(false);
        }

    }

    private void setupView(View view) {

    }

}
