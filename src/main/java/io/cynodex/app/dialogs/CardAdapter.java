/*
 * Binds a list of PayMethod objects to list rows showing an icon, an alias and, for entries whose
 * type is not "cash", a formatted ending-number line. In editable mode the rows come from a layout
 * whose remove button opens a confirmation dialog. Confirming asks UserService to remove that
 * method. The adapter itself handles the server reply: on success it shows a success dialog and
 * redraws, and on error it shows the message.
 */
package io.cynodex.app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import io.cynodex.app.R;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.UserService;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.PayMethod;

import java.util.List;
import java.util.Locale;

public class CardAdapter extends BaseAdapter implements View.OnClickListener, IApiResponseListener {

    /**
     * Clase viewHolder para las tarjetas de métodos de pago
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView alias, descriptor;
        public ImageButton btnRemove;

        public ViewHolder(View v) {
            icon = v.findViewById(R.id.imgIcon);
            alias = v.findViewById(R.id.txtAlias);
            descriptor = v.findViewById(R.id.txtDescriptor);
            // This stays null when the inflated layout has no R.id.trash view, and setData checks
            // for that.
            btnRemove = v.findViewById(R.id.trash);
        }
    }

    /**
     * Static, so it is shared by every CardAdapter, and each constructor call replaces it with one
     * from the newest context.
     */
    private static LayoutInflater inflater;
    private final Context context;
    /**
     * Held by reference, so removing an item in the delete callback also changes the caller's
     * list.
     */
    private List<PayMethod> data;


    /**
     * Chooses which row layout getView inflates, and only the three-argument constructor sets it.
     */
    private boolean editable = false;

    public CardAdapter(Context context, List<PayMethod> data) {
        this.context = context;
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public CardAdapter(Context context, List<PayMethod> data, boolean editable) {
        this(context, data);
        this.editable = editable;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the ID, so IDs shift after an item is removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        //Creamos el ViewHolder
        ViewHolder viewHolder;

        //Si no esta reutilizando un elemento creamos una nueva vista
        if (convertView == null) {
            // editable is consulted only when a new row is inflated, and since it never changes
            // after construction, every row of one adapter uses the same layout.
            if (editable) {
                //Obtenemos la vista desde el layout
                convertView = inflater.inflate(R.layout.card_credit_card_edit, null);
            } else {
                //Obtenemos la vista desde el layout
                convertView = inflater.inflate(R.layout.card_credit_card, null);
            }

            //Creamos el viewHolder
            viewHolder = new ViewHolder(convertView);

            //Establecemos el ViewHolder en la vista
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries the ViewHolder set when it was first inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //Establecemos los datos
        setData(viewHolder, position);

        return convertView;
    }

    private void setData(ViewHolder viewHolder, int position) {
        //Obtenemos el elemento
        PayMethod currentCard = data.get(position);


        viewHolder.icon.setImageResource(currentCard.getDrawable());
        viewHolder.alias.setText(currentCard.alias);

        // Clearing the descriptor for cash entries keeps a recycled row from still showing the
        // previous card's number.
        if (currentCard.type.equals("cash")) {
            viewHolder.descriptor.setText(null);
        } else {
            viewHolder.descriptor.setText(
                    String.format(Locale.getDefault(), context.getString(R.string.ending_number_card), currentCard.description)
            );
        }
        if (viewHolder.btnRemove != null) {
            // The PayMethod goes on the button so onClick knows which item to delete without a
            // position, and rebinding a recycled row replaces the old tag.
            viewHolder.btnRemove.setTag(currentCard);
            viewHolder.btnRemove.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(final View v) {
        SweetAlertDialog alertDialog = new SweetAlertDialog(v.getContext(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(v.getContext().getString(R.string.are_you_sure))
                .setContentText(v.getContext().getString(R.string.wont_be_able_to_undo_this))
                .setConfirmText(v.getContext().getString(R.string.yes_delete_it));
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                // The tag is read when the user confirms, from the captured final button.
                final PayMethod item = (PayMethod) v.getTag();
                UserService service = new UserService(context);
                // The item leaves data only once the server confirms, right before the list
                // redraws; after an error it stays listed.
                service.removePayMethod(item.id_paymethod, new IApiResponseListener() {
                    @Override
                    public void onApiActionResponse(ApiResult response) {
                        data.remove(item);
                        // Hands off to the adapter's own success handler, which shows the dialog
                        // and calls notifyDataSetChanged after the removal.
                        CardAdapter.this.onApiActionResponse(response);
                    }

                    @Override
                    public void onApiActionResponseError(String message) {
                        CardAdapter.this.onApiActionResponseError(message);
                    }
                });
                // The confirmation closes as soon as the request is sent, without waiting for the
                // reply, and the outcome appears in a separate dialog.
                sDialog.dismissWithAnimation();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onApiActionResponse(ApiResult response) {
        new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(context.getString(R.string.success))
                .setContentText(context.getString(R.string.message_deleted))
                .show();
        // This has to follow the list change so the ListView asks getCount again and drops the
        // removed row.
        notifyDataSetChanged();
    }

    @Override
    public void onApiActionResponseError(String message) {
        // Only a message is shown; the item was never taken out of data.
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("Oops...")
                .setContentText(message)
                .show();
    }
}
