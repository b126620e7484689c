package io.cynodex.app.utils;

import android.text.format.DateUtils;

import io.cynodex.app.App;
import io.cynodex.app.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class YamFormatUtils {

    /**
     * Time left until a date, as a quantity and a unit label, e.g. 45 "min", 2 "hrs", 3 "days".
     */
    public static class FromNowDate {
        private final int qty;
        private final String type;

        public FromNowDate(int qty, String type) {
            this.qty = qty;
            this.type = type;
        }

        public int getQty() {
            return qty;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * US dollars, e.g. 1234.5 gives "$1,234.50".
     */
    public static String getMoney(float value) {
        return NumberFormat.getCurrencyInstance(Locale.US).format(value);
    }

    /**
     * ISO-8601 in UTC with milliseconds, like JavaScript's Date.toJSON.
     */
    public static String DateToJSON(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Day and time of a slot: "Today 3:30 PM", "Tomorrow 9:00 AM", otherwise "Fri, May 3 9:00 AM".
     */
    public static String DateFromNow(Date date) {
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        long day = DateUtils.DAY_IN_MILLIS;
        if (DateUtils.isToday(date.getTime()))
            return App.getAppContext().getString(R.string.today) + " " + time;
        if (DateUtils.isToday(date.getTime() - day))
            return App.getAppContext().getString(R.string.tomorrow) + " " + time;
        return new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(date) + " " + time;
    }

    /**
     * Each unit is rounded to the nearest. A null or past date gives 0 min.
     */
    public static FromNowDate DateFromNowParts(Date date) {
        long diff = date == null ? 0 : date.getTime() - System.currentTimeMillis();
        long minutes = Math.max(0, (diff + 30000) / 60000);
        if (minutes < 60)
            return new FromNowDate((int) minutes, "min");
        int hours = Math.round(minutes / 60f);
        if (hours < 24)
            return new FromNowDate(hours, hours == 1 ? "hr" : "hrs");
        int days = Math.round(hours / 24f);
        return new FromNowDate(days, days == 1 ? "day" : "days");
    }

    public static String formatDateShort(Date date) {
        if (date == null) return "";
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    /**
     * "17:05" gives "5:05 PM"; text that does not parse is returned as is.
     */
    public static String hoursToAmPm(String hours) {
        try {
            Date time = new SimpleDateFormat("HH:mm", Locale.US).parse(hours);
            return new SimpleDateFormat("h:mm a", Locale.US).format(time);
        } catch (ParseException e) {
            return hours;
        }
    }

    /**
     * Cuts text longer than max to max characters, the last one being an ellipsis.
     */
    public static String ellipsize(String text, int max) {
        if (text == null || text.length() <= max) return text;
        return text.substring(0, max - 1) + "\u2026";
    }
}
