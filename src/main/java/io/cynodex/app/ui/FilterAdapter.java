/*
 * Backs an expandable filter list whose groups come from whichever of the three lists are
 * non-empty, with each group's key, title resource and items stored at the same index of three
 * parallel lists. Group rows show the title, and child rows show the item's name with a check icon
 * read from its selected flag. A tap on a child goes to onToggle, which flips the flag, redraws
 * the rows and reports the group's key to the hosting FilterDialog. FilterBrandsAdapter overrides
 * the icon and the toggle to get single choice.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import io.cynodex.app.R;
import io.cynodex.app.dialogs.FilterDialog;
import io.cynodex.app.models.Brand;
import io.cynodex.app.models.Category;
import io.cynodex.app.models.TagProd;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups categories, tags and brands (empty or missing lists are left out). Tapping an item
 * toggles its selected flag in the given list and calls FilterDialog.setSearch with the group's
 * key: "cats", "tags" or "brands". Rows show the state with a check icon rather than being
 * Checkable, so a list choice mode cannot overwrite it.
 */
public class FilterAdapter extends BaseExpandableListAdapter {
    /**
     * onToggle casts this to FilterDialog, so unless a subclass overrides onToggle, the adapter
     * must be built with the dialog itself as context.
     */
    protected final Context context;
    private final LayoutInflater inflater;
    /**
     * keys, titles and items grow together in addGroup, so one group position indexes all three.
     */
    private final List<String> keys = new ArrayList<>();
    private final List<Integer> titles = new ArrayList<>();
    private final List<List<?>> items = new ArrayList<>();

    public FilterAdapter(Context context, List<Category> categories, List<TagProd> tags, List<Brand> brands) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        addGroup("cats", R.string.title_category_fragment, categories);
        addGroup("tags", R.string.tags, tags);
        addGroup("brands", R.string.brands, brands);
    }

    /**
     * A skipped group shifts the later ones, e.g. null tags puts "cats" at position 0 and "brands"
     * at 1.
     */
    private void addGroup(String key, int title, List<?> list) {
        if (list == null || list.isEmpty()) return;
        keys.add(key);
        titles.add(title);
        items.add(list);
    }

    @Override
    public int getGroupCount() {
        return keys.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count is read from the caller's own list, so after notifyDataSetChanged the rows
        // follow any change to that list.
        return items.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // This returns the group's key, not its title.
        return keys.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and child ids repeat across groups; hasStableIds returning
        // false tells the list not to rely on them.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The built-in layout's root is a TextView, which is why the cast below holds for new and
        // recycled rows alike.
        if (convertView == null)
            convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        ((TextView) convertView).setText(titles.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        // A recycled row may have shown another item, so the item and its click listener are bound
        // again on every call.
        final Object item = getChild(groupPosition, childPosition);
        TextView text = (TextView) convertView;
        text.setText(getName(item));
        // The icon goes in the right-hand slot (left, top, right, bottom), and 0 leaves the other
        // slots empty.
        text.setCompoundDrawablesWithIntrinsicBounds(0, 0, getCheckIcon(isSelected(item)), 0);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggle(keys.get(groupPosition), item);
            }
        });
        return convertView;
    }

    protected int getCheckIcon(boolean selected) {
        return selected ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background;
    }

    /**
     * The flag is flipped first, then notifyDataSetChanged redraws the icons, and only then is the
     * dialog told which group changed.
     */
    protected void onToggle(String key, Object item) {
        setSelected(item, !isSelected(item));
        notifyDataSetChanged();
        ((FilterDialog) context).setSearch(key);
    }

    /**
     * Any item that is neither a Category nor a TagProd is cast to Brand; isSelected and
     * setSelected follow the same rule.
     */
    private static String getName(Object item) {
        if (item instanceof Category) return ((Category) item).getName();
        if (item instanceof TagProd) return ((TagProd) item).tag_name;
        return ((Brand) item).brand;
    }

    protected static boolean isSelected(Object item) {
        if (item instanceof Category) return ((Category) item).selected;
        if (item instanceof TagProd) return ((TagProd) item).selected;
        return ((Brand) item).selected;
    }

    protected static void setSelected(Object item, boolean selected) {
        if (item instanceof Category) ((Category) item).selected = selected;
        else if (item instanceof TagProd) ((TagProd) item).selected = selected;
        else ((Brand) item).selected = selected;
    }
}
