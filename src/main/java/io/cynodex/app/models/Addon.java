/*
 * Models one product add-on. Two bit-flag ints drive it: value, tested by isValueType, chooses the
 * price rule, badge label, info text and color; type, tested by isAddonType, chooses the list view
 * and the request format. A flag test passes only when every bit of the mask is set in the field.
 * Callers fill optionsSelected or optionSelected first; Product sums getPrice and joins
 * getParamString over its add-ons.
 */
package io.cynodex.app.models;

import android.text.SpannableString;
import android.util.Log;

import cn.nekocode.badge.BadgeDrawable;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class Addon extends BaseModel {
    public static final int VIEW_NORMAL_ADDON = 0;
    public static final int VIEW_OPTIONS_ADDON = 1;
    public static final int VIEW_VALUE_ADDON = 2;
    public static final int NO_ADD = 1;
    public static final int ADD = 2;
    public static final int EXTRA = 4;
    public static final int OPTIONS = 8;
    public static final int OPTIONS_EX = 32;
    public static final int VALUE = 16;

    public int id_prodAddon = 0;
    public String name = null;
    public double price = 0;
    public String options = "";
    public int value = 0;
    public int type = 0;
    public String data = null;
    public String extra = "";

    private String TAG = "Addon";

    public List<String> optionsSelected = new ArrayList<>();
    public String optionSelected = null;

    /**
     * Starts at 0 and adds price once for the ADD bit and once more for EXTRA, so value 6 with
     * price 1.5 gives 3.0. With the OPTIONS_EX bit and a chosen option, the number after the first
     * colon replaces the sum: "Large:2.5" yields 2.5. An option without a colon makes index 1
     * throw.
     */
    public float getPrice() {
        float total = 0;
        if(isValueType(Addon.ADD))
            total += price;
        if(isValueType(Addon.EXTRA))
            total += price;
        if(isValueType(Addon.OPTIONS_EX) && optionSelected != null) {
            total = Float.valueOf(optionSelected.split(":")[1]);
        }
        return total;
    }

    public SpannableString getBadge() {
        BadgeDrawable drawable = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .text1(getValueType())
                .text2(getInfo())
                .badgeColor(getColor())
                .build();
        Log.d(TAG, "getBadge: value " + drawable.getText1() + " - " + drawable.getText2());
        return drawable.toSpannable();
    }

    /**
     * Later tests overwrite earlier ones, so name wins over the sign when any option or VALUE bit
     * is set; value 0 matches nothing and gives an empty label.
     */
    public String getValueType() {
        String label = "";
        if(isValueType(Addon.NO_ADD)) label = "-";
        if(isValueType(Addon.ADD)) label = "+";
        if(isValueType(Addon.EXTRA)) label = "+";
        if(isValueType(Addon.OPTIONS) || isValueType(Addon.OPTIONS_EX) || isValueType(Addon.VALUE))
            label = name;

        return  label;
    }

    public boolean isAddonType(int addonType) {
        return ((type & addonType) == addonType);
    }

    /**
     * Returns 0 (VIEW_NORMAL_ADDON) when type has any of the ADD, EXTRA or NO_ADD bits. Otherwise
     * it returns the options view for OPTIONS or OPTIONS_EX and the value view for anything else,
     * so type 0 gives 2.
     */
    public int getTypeView() {
        int viewType = 0;
        if(!isAddonType(Addon.ADD) && !isAddonType(Addon.EXTRA) && !isAddonType(Addon.NO_ADD)) {
            if(isAddonType(Addon.OPTIONS) || isAddonType(Addon.OPTIONS_EX))
                viewType = Addon.VIEW_OPTIONS_ADDON;
            else
                viewType = Addon.VIEW_VALUE_ADDON;
        }

        return viewType;
    }

    private String getInfo() {
        String info = "";
        if(isValueType(Addon.NO_ADD))
            info = name;
        else if(isValueType(Addon.ADD) || isValueType(Addon.EXTRA))
            info = name;
        else
            info = YamFormatUtils.ellipsize(data, 20);
        return info;
    }

    /**
     * ADD or EXTRA is tested first, so value 3 (NO_ADD plus ADD) is colored ggAzul; the resource
     * id is resolved to a color int through the application context.
     */
    private int getColor() {
        int color = R.color.ggRed;
        if(isValueType(Addon.ADD) || isValueType(Addon.EXTRA))
            color = R.color.ggAzul;
        else if(isValueType(Addon.NO_ADD))
            color = R.color.ggRed;
        else if(isValueType(Addon.OPTIONS) || isValueType(Addon.OPTIONS_EX))
            color = R.color.ggOrange;
        else
            color = R.color.ggGreen;
        return App.getAppContext().getResources().getColor(color);
    }

    public boolean isValueType(int valueType) {
        return (value & valueType) == valueType;
    }

    @Override
    public String toString() {
        return "Addon{" +
                "id_scaddon=" + id_prodAddon +
                ", name='" + name + '\'' +
                ", price=" + price +
                ", value=" + value +
                ", extra=" + extra +
                ", data='" + data + '\'' +
                '}';
    }

    /**
     * Builds one JSON object or an empty string. OPTIONS joins the selected options with "|" and
     * quotes them: ["a","b"] with id 7 gives {"addonId":7,"value":"a|b"}. OPTIONS_EX or VALUE
     * quote optionSelected, and other types send value as a number. Empty, 0 or null results give
     * "", which Product.getAddonsParams skips.
     */
    public String getParamString() {
        String jsonValue = "";
        if(isAddonType(Addon.OPTIONS)) {
            jsonValue = "";
            for(String option : optionsSelected) {
                if(!jsonValue.isEmpty())
                    jsonValue += "|";
                jsonValue += option;
            }
            if(!jsonValue.isEmpty())
                jsonValue = "\"" + jsonValue + "\"";

        } else if(isAddonType(Addon.OPTIONS_EX) || isAddonType(Addon.VALUE)) {
            if(optionSelected != null)
                jsonValue = "\"" + optionSelected + "\"";
            else
                jsonValue  = "";
        } else {
            jsonValue = String.valueOf(value);
        }
        if(jsonValue.isEmpty() || jsonValue.equals("0") || jsonValue.equals("null"))
            return "";
        return "{\"addonId\":" + id_prodAddon + ",\"value\":" + jsonValue + "}";
    }
}
