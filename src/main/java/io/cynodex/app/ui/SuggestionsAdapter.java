/*
 * Fills search suggestion rows, each with a title and an image. getView reuses a row or inflates a
 * new one, and setData fills it. An image id above zero loads that image. Otherwise a non-null
 * store logo loads as a circle, and otherwise the ImageView is left as it was. getDropDownView
 * returns the same row, so dropdown entries and the closed view look alike.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.cynodex.app.R;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.models.SuggestionItem;

import java.util.List;

public class SuggestionsAdapter extends ArrayAdapter<SuggestionItem> {
    private static final String TAG = "SuggestionsAdap";
    private final LayoutInflater li;
    Context context;
    private List<SuggestionItem> items;
    private ImagesService images;

    public SuggestionsAdapter(Context context, List<SuggestionItem> items) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        this.li = LayoutInflater.from(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView: Obteniendo view de :" + position);
        if (convertView == null) {
            convertView = li.inflate(R.layout.suggestions_search_dropdown, null);
        }
        // With an empty list no data is bound and the row is returned as it stands.
        if (items.size() > 0) {
            setData(convertView, items.get(position));
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getDropDownView: ");
        // Delegates so that dropdown rows use the same layout and binding as getView.
        return getView(position, convertView, parent);
    }

    private void setData(View convertView, SuggestionItem item) {
        TextView lblSuggestion = convertView.findViewById(R.id.lblSuggestion);
        ImageView imgSuggestion = convertView.findViewById(R.id.imgSuggestion);

        lblSuggestion.setText(item.getTitle());

        // A new ImagesService is created on each bind and kept in the images field.
        images = new ImagesService(convertView.getContext());

        if (item.getImageId() > 0) {
            // The size argument is passed through unchanged.
            images.loadImage(item.getImageId(), imgSuggestion, 35);
        } else {
            if (item.getStoreLogo() != null) {
                images.loadImageCircle(item.getStoreLogo(), imgSuggestion);
            }
        }
    }
}
