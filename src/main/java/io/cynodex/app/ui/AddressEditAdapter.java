/*
 * Binds each Address of the given list to a card_address_edit row, using view holders so that a
 * recycled row skips the view lookups. Every trash button shares this adapter as its click
 * listener and carries its row's Address in its tag. A click asks for confirmation, then calls
 * UserService.removeAddress with the logged-in user's id and the address id. On success the item
 * is removed from the same list the caller passed in and the list redraws; on error a dialog shows
 * the server's message.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import io.cynodex.app.R;
import io.cynodex.app.api.ApiService;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.UserService;
import io.cynodex.app.models.Address;
import io.cynodex.app.models.ApiResult;

import java.util.List;

/**
 * Lists the user's addresses with a trash button that deletes one through UserService after the
 * user confirms. The row goes away once the server has removed it.
 */
public class AddressEditAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Keeps the three views of a row, so each inflated row looks them up once and reuses them
     * while being recycled.
     */
    public static class ViewHolder {
        public TextView alias, addressLine1;
        public ImageButton btnRemove;

        public ViewHolder(View v) {
            alias = v.findViewById(R.id.txtAlias);
            addressLine1 = v.findViewById(R.id.lblAddressLine1);
            btnRemove = v.findViewById(R.id.trash);
        }
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final List<Address> data;

    public AddressEditAdapter(Context context, List<Address> data) {
        // The list is kept, not copied, so a removal here also changes the caller's list, and
        // changes made outside appear after notifyDataSetChanged.
        this.context = context;
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // The position is the id, so ids shift once an earlier address is removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_address_edit, parent, false);
            viewHolder = new ViewHolder(convertView);
            // The listener is set once, when the row is inflated; a recycled row keeps it, and
            // only the button's tag changes below.
            viewHolder.btnRemove.setOnClickListener(this);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Address address = data.get(position);
        viewHolder.alias.setText(address.getAlias());
        viewHolder.addressLine1.setText(address.getAddressLine1());
        // The tag carries the Address so onClick knows which item to delete.
        viewHolder.btnRemove.setTag(address);
        return convertView;
    }

    @Override
    public void onClick(final View v) {
        SweetAlertDialog alertDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(context.getString(R.string.are_you_sure))
                .setContentText(context.getString(R.string.wont_be_able_to_undo_this))
                .setConfirmText(context.getString(R.string.yes_delete_it));
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                // The Address comes from the tag getView put on the clicked button.
                final Address item = (Address) v.getTag();
                new UserService(context).removeAddress(ApiService.getInstance().getUserInfo().id,
                        item.getAddressId(), new IApiResponseListener() {
                    @Override
                    public void onApiActionResponse(ApiResult response) {
                        // The row stays until the server answers; only a success removes it from
                        // the shared list and redraws it.
                        data.remove(item);
                        notifyDataSetChanged();
                        new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText(context.getString(R.string.success))
                                .setContentText(context.getString(R.string.message_deleted))
                                .show();
                    }

                    @Override
                    public void onApiActionResponseError(String message) {
                        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Oops...")
                                .setContentText(message)
                                .show();
                    }
                });
                // The confirmation closes as soon as the request is sent, before the answer; the
                // result then appears as its own success or error dialog.
                sDialog.dismissWithAnimation();
            }
        });
        alertDialog.show();
    }
}
