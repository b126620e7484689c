/*
 * Binds a list of TimeTable entries to schedule cards, one card per entry, showing the day name
 * and the opening and closing hours. onCreateViewHolder inflates the card and the ViewHolder
 * caches its text views once. onBindViewHolder then hands the entry at the bound position to
 * setData, which fills those views.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.cynodex.app.R;
import io.cynodex.app.models.TimeTable;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.List;

public class RVScheduleItemsAdapter extends RecyclerView.Adapter<RVScheduleItemsAdapter.ViewHolder> {

    private List<TimeTable> timetable;
    /**
     * Used only to resolve the day name in setData; inflation takes the parent's context instead.
     */
    private Context context;

    public RVScheduleItemsAdapter(Context context, List<TimeTable> timetable) {
        this.timetable = timetable;
        this.context = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        CardView cv;

        TextView txtDay;
        TextView txtOpen;
        TextView txtClose;

        public ViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view);
            txtDay = itemView.findViewById(R.id.txtDay);
            txtOpen = itemView.findViewById(R.id.txtOpen);
            txtClose = itemView.findViewById(R.id.txtClose);
        }

    }


    @Override
    public RVScheduleItemsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_schedule_item, parent, false);
        return new RVScheduleItemsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        setData(viewHolder, timetable.get(i));
    }

    /**
     * The day label comes from the entry's own getDayName with its day_id. Both hour values pass
     * through YamFormatUtils.hoursToAmPm before display.
     */
    private void setData(ViewHolder holder, TimeTable item) {
        Log.i("StoreDtls", "Timetable" + item);
        holder.txtDay.setText(item.getDayName(item.day_id, context));
        holder.txtOpen.setText(YamFormatUtils.hoursToAmPm(item.open));
        holder.txtClose.setText(YamFormatUtils.hoursToAmPm(item.close));
    }

    @Override
    public int getItemCount() {
        // The row count is read from the list at call time, so it follows the list the constructor
        // received.
        return timetable.size();
    }



}
