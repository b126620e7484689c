/*
 * Builds a two-column grid with one Subtype per distinct non-null store subkind in the cached near
 * stores, counting the stores of each. getSubtypes fills the list when the view is built, and
 * onPause empties it. Finding an entry and counting a store happen together in existSubkind, so
 * each store raises exactly one entry's count by one.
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
import io.cynodex.app.models.Subtype;
import io.cynodex.app.ui.RVTypesStoresAdapter;

import java.util.ArrayList;
import java.util.List;

public class SubtypesFragment extends CustomFragment {

    private static final String TAG = "frgSubtypes";

    private RVTypesStoresAdapter adapter;
    /**
     * Built by getSubtypes and handed to the adapter; it holds at most one entry per subkind
     * value.
     */
    private List<Subtype> subtypes = new ArrayList<>();

    public static SubtypesFragment newInstance() {
        return new SubtypesFragment();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nowhere to show the grid, so no view is built and
        // getSubtypes does not run.
        if (container == null)
            return null;

        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.subtypes_fragment, container, false);
        Context context = view.getContext();

        RecyclerView recList = view.findViewById(R.id.recListTypesStores);
        // Two columns per row.
        recList.setLayoutManager(new GridLayoutManager(context, 2));
        adapter = new RVTypesStoresAdapter(context);
        recList.setAdapter(adapter);

        getSubtypes();

        return view;
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.d(TAG, "onPause");
        // Empties the list so that the next getSubtypes call starts from zero entries and doesn't
        // count the same stores twice.
        subtypes.clear();
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Stores with subkinds A, B, A and null give two entries. The first A and B each create an
     * entry with one count step, the second A adds a step to A in existSubkind, and null is
     * skipped. storesId holds only the id of the store that created the entry.
     */
    private void getSubtypes() {
        Log.d(TAG, "getSubtypes");
        Subtype subtype;
        for (Store store : ApiGlobalInfo.getInstance().getActualNearStores()){
            if(store.subkind != null) {
                // The check also adds one to the matching entry's count, so a repeat subkind is
                // counted here and no new entry is made.
                if (!existSubkind(subtypes,store.subkind)) {
                    subtype = new Subtype();
                    subtype.value  = store.subkind;
                    subtype.count   += 1;
                    subtype.storesId.add(store.id_store);
                    subtypes.add(subtype);
                }
            }
        }

        adapter.setItems(subtypes);
        adapter.notifyDataSetChanged();
    }

    /**
     * Exact, case-sensitive match; on a hit it adds one to that entry's count before returning
     * true. Values are never null, since getSubtypes adds only non-null subkinds.
     */
    public Boolean existSubkind(List<Subtype> subtypesList, String criteria){
        for (Subtype subtype: subtypesList) {
            if (subtype.value.equals(criteria)) {
                subtype.count += 1;
                return true;
            }
        }
        return false;
    }
}
