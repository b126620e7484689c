/*
 * Shows, in a three-column grid, each distinct tag found in the near stores that onCreate takes
 * from ApiGlobalInfo. Each store's tags string is split on commas and added in first-seen order,
 * with exact-match duplicates dropped. Tags are rebuilt into a new list each time a view is
 * created, and the list is emptied on pause.
 */
package io.cynodex.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.models.Store;
import io.cynodex.app.ui.RVTagsAdapter;

import java.util.ArrayList;
import java.util.List;

public class TagsFragment extends CustomFragment {

    private static final String TAG = "frgTags";

    private RVTagsAdapter adapterTags;
    private List<Store> stores;
    private List<String> tags;

    public static TagsFragment newInstance() {
        return new TagsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Taken once in onCreate; later calls to getTags read this same reference.
        stores = ApiGlobalInfo.getInstance().getActualNearStores();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is built, and getTags does not run.
        if (container == null)
            return null;

        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.tags_fragment, container, false);
        Context context = view.getContext();

        RecyclerView recList = view.findViewById(R.id.recListTags);
        // Three tags per row.
        recList.setLayoutManager(new GridLayoutManager(context, 3));
        adapterTags = new RVTagsAdapter(context);
        recList.setAdapter(adapterTags);

        getTags();

        return view;
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.d(TAG, "onPause");
        // Empties the list that getTags made; the next onCreateView builds a new one.
        tags.clear();
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "onResume");
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Pieces are not trimmed, so "a,b" and "b, c" give a, b and " c". String.split drops trailing
     * empty pieces, but "a,,b" still yields an empty tag.
     */
    private void getTags() {
        tags = new ArrayList<>();


        for (Store store : stores){
            if (store.tags != null && ! store.tags.isEmpty()) {
                String[] storeTags = store.tags.split(",");
                for (String tag : storeTags) {
                    // indexOf scans the whole list, so a tag is added only if no equal string is
                    // already present.
                    if (tags.indexOf(tag) == -1) {
                        Log.i(TAG, "tag: " + tag);
                        tags.add(tag);
                    }
                }
            }
        }

        adapterTags.setItems(tags);
        adapterTags.notifyDataSetChanged();

    }
}
