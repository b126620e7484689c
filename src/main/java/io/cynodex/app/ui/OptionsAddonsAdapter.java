/*
 * Shows a list of option strings as checkable rows, with checkboxes when several may be picked and
 * radio marks when only one may. Rows are recycled: getView inflates a row once, keeps its holder
 * in the view tag and rebinds that holder for each position.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import io.cynodex.app.R;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.List;

public class OptionsAddonsAdapter extends ArrayAdapter<String> {
    private final Context mContext;
    private final List<String> items;
    private final LayoutInflater li;
    private final boolean multiple;

    public OptionsAddonsAdapter(Context context, List<String> items, boolean multi) {

        // Layout id 0 is passed because getView inflates its own row layout.
        super(context, 0, items);
        this.mContext = context;
        this.multiple = multi;
        li = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        OptionAddon holder;
        if (convertView == null){
            convertView = li.inflate(R.layout.card_options_addon_item, null);
            holder = new OptionAddon(convertView);
            setupView(convertView);
            convertView.setTag(holder);
        }else{
            holder = (OptionAddon) convertView.getTag();
        }
        holder.setData(this.items.get(position));
        return convertView;
    }

    private void setupView(View v){

    }

    private class OptionAddon{
        private static final String TAG = "OptsAddonsAdp";
        View view;

        public OptionAddon(final View v){
            this.view = v;
            lblListItem = v.findViewById(R.id.lblListItem);
        }

        CheckedTextView lblListItem;

        public void setData(final String data) {
            if (multiple) {
                lblListItem.setText(data);
                lblListItem.setCheckMarkDrawable(R.drawable.abc_btn_check_material);
            }else{
                // single choice items come as "name:price"
                String[] sp = data.split(":");
                Log.d(TAG, "setData: name " + data + " = " + sp);
                // Each item must hold a colon followed by a number; without one sp[1] throws, and
                // a non-number fails in Float.valueOf. A negative price is appended in red and a
                // positive one in green, both small; zero appends nothing, so "Large:0" shows just
                // Large.
                String label = sp[0];
                float  price = Float.valueOf(sp[1]);
                if (price < 0f ){
                    label += " <font color='#ff5252'> <small>(" + YamFormatUtils.getMoney(price) + ")</small></font>";
                }else if(price > 0f){
                    label +=  " <font color='#00e676'> <small> (" + YamFormatUtils.getMoney(price) + ")</small></font>";
                }

                lblListItem.setText(Html.fromHtml(label),  TextView.BufferType.SPANNABLE);
                lblListItem.setCheckMarkDrawable(R.drawable.abc_btn_radio_material);
            }
            // The check mark is cleared on every bind so a recycled row does not keep the previous
            // item's state.
            lblListItem.setChecked(false);
        }

    }
}
