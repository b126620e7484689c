/*
 * Shows popular search terms as cards, each with the term and a formatted search count. The list
 * is owned by the adapter and replaced through setItems. A tap on a card posts command 3007 to App
 * with the term under "query".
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
import android.widget.TextView;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.models.PopSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RVPopularSearchesAdapter extends RecyclerView.Adapter<RVPopularSearchesAdapter.ViewHolder> {
    private String TAG="RVPopSearches";
    /**
     * Starts empty, so getItemCount is 0 until setItems fills it.
     */
    private List<PopSearch> items = new ArrayList<>();
    private Context mContext;

    public RVPopularSearchesAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * This clears the list and copies the given one in without notifying RecyclerView; the caller
     * triggers the redraw.
     */
    public void setItems(List<PopSearch> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_popular_search, parent, false);
        Log.d(TAG,"onCreateViewHolder: Creando view holder");
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        setData(holder,items.get(position));
    }

    private void setData(ViewHolder holder, PopSearch ppSearch) {
        holder.lblSearch.setText(ppSearch.search);
        // The no_searches string is used as a format with the count as its only argument, using
        // the default locale's formatting rules.
        String strFmt= mContext.getResources().getString(R.string.no_searches);
        holder.lblCount.setText(String.format(Locale.getDefault(),strFmt,ppSearch.count));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    //clase interna ViewHOlder
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CardView cv;
        private TextView lblSearch;
        private TextView lblCount;

        public ViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view_pop_search);
            // The labels are found inside the card view rather than from the item root, so both
            // ids must sit under card_view_pop_search in the layout.
            lblSearch = cv.findViewById(R.id.lblSearch);
            lblCount = cv.findViewById(R.id.lblCount);

            Log.d(TAG,"ViewHolder: Asignando click listenewr");
            cv.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // The position is read at click time, so the term always matches the list as it is
            // now, not as it was when the holder was bound.
            PopSearch ppSearch= items.get(getAdapterPosition());
            // A null entry in the list makes the tap do nothing.
            if (ppSearch==null) return;
            Bundle params=new Bundle();
            params.putString("query",ppSearch.search);
            App.getApp().postCommand(3007,params);
        }
    }
}
