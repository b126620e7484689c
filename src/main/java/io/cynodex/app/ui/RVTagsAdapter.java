/*
 * Shows text tags as coloured cards and posts a search command when one is tapped. The adapter
 * owns its list, which starts empty and is replaced wholesale by setItems. On bind the holder
 * stores its tag string, writes it to the label and picks a random colour from the ggColors array.
 * A tap posts command 3002 with the tag under tagCriteria.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.cynodex.app.App;
import io.cynodex.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RVTagsAdapter extends RecyclerView.Adapter<RVTagsAdapter.ViewHolder> {

    /**
     * Owned by the adapter; setItems copies into it rather than keeping the caller's list.
     */
    private final List<String> items;
    private String TAG = "TagsStores";
    private Context mContext;


    public RVTagsAdapter(Context context) {
        Log.i(TAG, "constructor");
        this.mContext = context;
        this.items = new ArrayList<>();
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CardView cv;
        public final RelativeLayout rlTag;
        public final TextView lblTag;
        public String tag;

        public void setData() {
            lblTag.setText(tag);
            setggBackgroundColor();
        }

        /**
         * A fresh Random on each call means a row's colour can change whenever it is rebound, for
         * example after scrolling back. ggColors must not be empty, since nextInt(0) throws.
         */
        private void setggBackgroundColor() {
            int[] colors = mContext.getResources().getIntArray(R.array.ggColors);
            int color = colors[(new Random().nextInt(colors.length))];
            rlTag.setBackgroundColor(color);
        }


        public ViewHolder(View itemView) {
            super(itemView);
            Log.i(TAG, "ViewHolder");
            cv = itemView.findViewById(R.id.card_view);
            rlTag = itemView.findViewById(R.id.rlTag);
            lblTag = itemView.findViewById(R.id.lblTag);
            cv.setOnClickListener(this);
        }

        //TODO: Utilizar interface para gestionar evento (MVC)
        @Override
        public void onClick(View v) {
            Bundle bundle=new Bundle();
            // tag is the value stored at the last bind, so the click reports what the row
            // currently shows.
            bundle.putString("tagCriteria",tag);
            App.getApp().postCommand(3002,bundle);
        }


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "onCreateViewHolder");
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_tag, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Log.i(TAG, "onBindViewHolder");
        viewHolder.tag = items.get(i);
        viewHolder.setData();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * This does not notify the adapter, so the caller has to call a notify method afterwards for
     * the list to redraw.
     */
    public void setItems(List<String> tags) {
        items.clear();
        items.addAll(tags);
    }
}
