/*
 * Activity shown as a dialog that takes a brand list from the launching intent's "brands" extra
 * and shows it through FilterBrandsAdapter in an expandable list with every group opened. accept
 * puts that same list back under "brands" with RESULT_OK and finishes. cancel finishes without
 * setting a result, so the caller gets the activity's default canceled result.
 */
package io.cynodex.app.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import io.cynodex.app.R;
import io.cynodex.app.controls.NestedExpandableList;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.models.Brand;
import io.cynodex.app.ui.FilterBrandsAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterBrandsDialog extends CustomActivity {

    private static final String TAG = "filterDlg";
    private List<Brand> allBrands = new ArrayList<>();
    private NestedExpandableList list;
    private FilterBrandsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_dialog);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.filter));
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras, because the bundle is used without a null check.
        // The cast is unchecked and trusts the sender to store a List of Brand.
        allBrands = (List<Brand>) bundle.getSerializable("brands");

        Log.d(TAG, "onCreate: Brands " + allBrands);
        setupView();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    public void accept(View view) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // This is the same list reference that setupView gave the adapter, so the caller gets it
        // in whatever state the adapter left it.
        bundle.putSerializable("brands", (Serializable) allBrands);

        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void cancel(View view) {
        finish();
    }

    private void setupView() {
        list = findViewById(R.id.lstFiltro);

        adapter = new FilterBrandsAdapter(this, allBrands);
        list.setAdapter(adapter);
        // Single choice mode lets the list hold at most one checked row at a time.
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // Every group is expanded once at setup, whatever its size, unlike FilterDialog, which
        // expands only small groups.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            list.expandGroup(i);
        }
    }
}
