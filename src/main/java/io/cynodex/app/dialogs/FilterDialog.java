/*
 * Activity shown as a dialog that receives category, brand and tag lists from the launching intent
 * and shows all three together through one FilterAdapter. setSearch sends the three lists back
 * under the keys they arrived with, plus a search string, with RESULT_OK, and then finishes.
 * cancel only finishes, so no data reaches the caller.
 */
package io.cynodex.app.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import io.cynodex.app.R;
import io.cynodex.app.controls.NestedExpandableList;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.models.Brand;
import io.cynodex.app.models.Category;
import io.cynodex.app.models.TagProd;
import io.cynodex.app.ui.FilterAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterDialog extends CustomActivity {

    private static final String TAG = "filterDlg";
    private List<Category> allCategories = new ArrayList<>();
    private List<Brand> allBrands = new ArrayList<>();
    private List<TagProd> allTags = new ArrayList<>();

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
        // All three keys are read from a bundle that must exist, since there is no null check; a
        // missing key leaves that list null.
        allCategories = (List<Category>) bundle.getSerializable("categories");
        allBrands = (List<Brand>) bundle.getSerializable("brands");
        allTags = (List<TagProd>) bundle.getSerializable("tags");

        setupView();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    /**
     * The lists returned are the same references handed to FilterAdapter in setupView, and
     * searchIn travels under the key "searchIn".
     */
    public void setSearch(String searchIn) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putSerializable("brands", (Serializable) allBrands);
        bundle.putSerializable("categories", (Serializable) allCategories);
        bundle.putSerializable("tags", (Serializable) allTags);
        bundle.putString("searchIn", searchIn);

        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void cancel(View view) {
        finish();
    }

    private void setupView() {
        NestedExpandableList list = findViewById(R.id.lstFiltro);

        // The adapter takes categories, tags, brands in that order, which differs from the order
        // the fields are declared in.
        FilterAdapter adapter = new FilterAdapter(this, allCategories, allTags, allBrands);
        list.setAdapter(adapter);

        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Groups with fewer than 6 children start expanded and larger ones start collapsed;
            // for example, a group of 5 opens and a group of 6 stays closed.
            if (adapter.getChildrenCount(i) < 6) {
                list.expandGroup(i);
            }
        }
    }
}
