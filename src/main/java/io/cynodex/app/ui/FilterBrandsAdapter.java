package io.cynodex.app.ui;

import android.content.Context;

import io.cynodex.app.models.Brand;

import java.util.List;

/**
 * One brands group with single choice: tapping a brand selects it and clears the others, tapping
 * the selected one clears it. The dialog reads the flags when the user accepts.
 */
public class FilterBrandsAdapter extends FilterAdapter {
    private final List<Brand> brands;

    public FilterBrandsAdapter(Context context, List<Brand> brands) {
        super(context, null, null, brands);
        this.brands = brands;
    }

    @Override
    protected int getCheckIcon(boolean selected) {
        return selected ? android.R.drawable.radiobutton_on_background : android.R.drawable.radiobutton_off_background;
    }

    @Override
    protected void onToggle(String key, Object item) {
        boolean selected = !isSelected(item);
        for (Brand brand : brands)
            brand.selected = false;
        setSelected(item, selected);
        notifyDataSetChanged();
    }
}
