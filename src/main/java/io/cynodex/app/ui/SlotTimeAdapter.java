/*
 * Lists time slots, shows each one as a 12-hour time and highlights one selected row. getView
 * picks the row background from the selected index, then setupView formats either the slot's
 * delivery time or its plain time, as the delivery flag says. setSelected and setDelivery only
 * change fields, so rows show the change only when the list next asks for their views.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.cynodex.app.R;
import io.cynodex.app.models.Slot;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SlotTimeAdapter extends ArrayAdapter<Slot> {

    private static final String TAG = "slotAdapter";
    private final LayoutInflater li;
    private boolean delivery = false;
    /**
     * Starts at 0, so the first row is highlighted until setSelected is called.
     */
    private int selected = 0;
    private List<Slot> slots;


    public SlotTimeAdapter(Context context, List<Slot> slots, boolean delivery) {
        super(context, 0, slots);
        this.delivery = delivery;
        li = LayoutInflater.from(context);
        this.slots = slots;

    }


    public View getView(int position, View convertView, ViewGroup parent) {


        Log.d(TAG, "getView: position: " + position);
        Slot slot = slots.get(position);

        if (convertView == null) {
            convertView = li.inflate(R.layout.slot_time_list_item, null);
            convertView.setTag(slot);
        }

        // The color is set on every call because a recycled row keeps the background of the row it
        // last showed.
        int selectedRes = R.color.white;
        if (selected == position) {
            selectedRes = R.color.colorPrimaryLight;
        }

        // Context.getColor exists only from API 23. Older devices go through Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            convertView.setBackgroundColor(getContext().getColor(selectedRes));
        } else {
            convertView.setBackgroundColor(getContext().getResources().getColor(selectedRes));
        }

        setupView(convertView, slot);

        return convertView;
    }

    private void setupView(View view, Slot slot) {
        // hh is the 12-hour field, so 14:05 formats as "02:05 PM". The AM/PM text follows the
        // default locale.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("hh:mm a");
        TextView lblName = view.findViewById(R.id.lblName);

        if (delivery) {
            // Joda's Object constructor converts the slot field with its registered converters.
            LocalDateTime dt = new LocalDateTime(slot.slotDelivery);
            lblName.setText(dt.toString(fmt));
        } else {
            LocalDateTime dt = new LocalDateTime(slot.slot);
            Log.d(TAG, "setupView: formato : " + slot.slot + " - " + dt.toString(fmt));
            lblName.setText(dt.toString(fmt));
        }
    }

    public boolean isDelivery() {
        return delivery;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }
}
