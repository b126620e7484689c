/*
 * Feeds a Spinner with Address items through the platform's simple spinner layouts, replacing the
 * default text of the closed view and of each drop-down row with the alias and the first address
 * line.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.cynodex.app.models.Address;

import java.util.List;

/**
 * Spinner rows showing "alias - address line 1".
 */
public class AddressAdapter extends ArrayAdapter<Address> {

    public AddressAdapter(Context context, List<Address> addresses) {
        super(context, android.R.layout.simple_spinner_item, addresses);
        // Drop-down rows use the dropdown layout, while the closed spinner keeps
        // simple_spinner_item.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setText(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setText(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * Both platform layouts are a single TextView, so the cast holds; for example, alias "Home"
     * and line "1 Main St" show as "Home - 1 Main St".
     */
    private View setText(View view, int position) {
        Address address = getItem(position);
        ((TextView) view).setText(address.getAlias() + " - " + address.getAddressLine1());
        return view;
    }
}
