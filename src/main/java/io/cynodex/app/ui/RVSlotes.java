/*
 * Shows a row of day cards for SlotDay entries and keeps one of them selected. rowIndex holds the
 * selected position and starts at the first entry. A tap on a card calls selectDay with that row's
 * position, which stores it, tells the optional listener which SlotDay was picked and redraws
 * every row. On each bind a card is shaded light grey when its day is the selected one and white
 * otherwise, so the highlight moves once the full redraw runs.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.cynodex.app.R;
import io.cynodex.app.api.IOnChangeListener;
import io.cynodex.app.models.SlotDay;

import java.util.List;

public class RVSlotes extends RecyclerView.Adapter<RVSlotes.ViewHolder> {

    private static final String TAG = "RVSlotes";
    private List<SlotDay> days;
    /**
     * Optional; when it is null a selection still moves the highlight but no one is told.
     */
    private IOnChangeListener listener;

    public void setListener(IOnChangeListener listener) {
        this.listener = listener;
    }

    private Context context;
    /**
     * Position in days of the selected entry, read by every ViewHolder when it binds.
     */
    private int rowIndex = 0;

    public RVSlotes(Context context,List<SlotDay> days) {
        this.days = days;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder: Creando vista de dias ...");
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_slot_day, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        viewHolder.setData(days.get(i),i);
    }

    /**
     * Can also be called from outside to preselect a day. With a listener set, the index must lie
     * within days, because the entry is looked up before the redraw. notifyDataSetChanged rebinds
     * all rows, so the old highlight is cleared as well as the new one drawn.
     */
    public void selectDay(int index) {
        rowIndex = index;
        if (listener != null) {
            listener.onChange(days.get(index));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CardView card_view;
        private TextView lblMonth;
        private TextView lblDayName;
        private TextView lblDayWeek;
        private TextView lblDayNumber;
        private RelativeLayout rlMain;

        public ViewHolder(View itemView) {
            super(itemView);
            setupView(itemView);
        }

        private void setupView(View container) {
            card_view = container.findViewById(R.id.card_view);
            lblDayName = container.findViewById(R.id.lblDayName);
            lblDayWeek = container.findViewById(R.id.lblDayWeek);
            lblMonth = container.findViewById(R.id.lblMonth);
            lblDayNumber = container.findViewById(R.id.lblDayNumber);
            rlMain = container.findViewById(R.id.rlMain);
            rlMain.setOnClickListener(this);
        }

        public void setData(SlotDay slotDay, int index) {
            lblDayNumber.setText(String.valueOf(slotDay.getDayNumber()));
            lblDayWeek.setText(slotDay.getAlias(context));
            lblMonth.setText(slotDay.getMonth());
            lblDayName.setText(slotDay.getDayName());
            Log.d(TAG, "setData: Selected: " + rowIndex + " = " + (days.indexOf(slotDay) == rowIndex));
            // indexOf finds the first entry equal to slotDay, not the bound index. With repeated
            // entries the highlight therefore follows the first occurrence's position: if entries
            // 0 and 2 are equal and rowIndex is 0, both rows turn grey.
            card_view.setBackgroundColor(days.indexOf(slotDay) == rowIndex ? Color.LTGRAY : Color.WHITE);
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick: onCLick en layout ...");
            // The position is read at click time, so the current place of the row is used even
            // after items have shifted.
            selectDay(getAdapterPosition());
        }
    }
}
