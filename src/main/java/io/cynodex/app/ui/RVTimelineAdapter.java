/*
 * Draws an order's progress as a vertical timeline of TimelineEvent rows. getItemViewType asks
 * TimelineView for a line type based on the position and the total count. That type reaches the
 * ViewHolder constructor, which sets up the line once with initLine. On bind each row shows the
 * event's title and description, a marker chosen from its done and active flags, and the event's
 * own icon. setItems copies new events into the adapter's list and redraws everything.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.vipulasri.timelineview.TimelineView;

import io.cynodex.app.R;
import io.cynodex.app.models.TimelineEvent;

import java.util.ArrayList;

public class RVTimelineAdapter extends RecyclerView.Adapter<RVTimelineAdapter.ViewHolder> {

    private String TAG = "TimelineAdapter";

    /**
     * Owned by the adapter and created empty, so it is never null; callers' lists are copied in.
     */
    private ArrayList<TimelineEvent> orderEvents = new ArrayList<>();
    private Context context;

    public RVTimelineAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<TimelineEvent> orderEvents) {
        this.orderEvents.clear();
        this.orderEvents.addAll(orderEvents);
        // A full redraw also makes RecyclerView ask for view types again, which depend on the
        // total count.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TimelineView mTimelineView;
        public TextView txtTitle;
        public TextView txtDescription;
        public ImageView iconStatus;
        public TimelineEvent mItem;

        public ViewHolder(View view, int viewType) {
            super(view);
            Log.i(TAG, "ViewHolder");
            mTimelineView = view.findViewById(R.id.timeline);
            txtTitle = view.findViewById(R.id.txt_title);
            txtDescription = view.findViewById(R.id.txt_description);
            iconStatus = view.findViewById(R.id.img_icon_status);
            // The line shape is fixed when the holder is created, so it follows viewType rather
            // than the item bound later.
            mTimelineView.initLine(viewType);
        }

        @Override
        public void onClick(View v) {

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "onCreateViewHolder");
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_timeline_item, parent, false);
        return new ViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Log.i(TAG, "onBindViewHolder");
        viewHolder.mItem = orderEvents.get(i);
        viewHolder.txtTitle.setText(viewHolder.mItem.title);
        viewHolder.txtDescription.setText(viewHolder.mItem.description);
        // done takes precedence over active. A done event gets the green check even when active is
        // also true, an active one gets the active marker, and any other event gets the waiting
        // marker.
        viewHolder.mTimelineView.setMarker(context.getResources().getDrawable(viewHolder.mItem.done ? R.drawable.ic_check_green : viewHolder.mItem.active ? R.drawable.ic_evt_active : R.drawable.ic_marker_wait));
        // icon is used directly as a drawable resource id, so it must name an existing drawable.
        viewHolder.iconStatus.setImageDrawable(context.getResources().getDrawable(viewHolder.mItem.icon));
    }


    @Override
    public int getItemCount() {
        return orderEvents.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on the total count as well as the position, so a row's type can change
        // when the list size changes.
        return TimelineView.getTimeLineViewType(position, getItemCount());
    }

}
