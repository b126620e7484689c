/*
 * Holds one day's hours as a three-letter day_id plus open and close strings. It maps day ids to
 * localized names and to a Sunday-first order, and carries the used flag that
 * Store.getGroupedTimetable sets while grouping.
 */
package io.cynodex.app.models;

import android.content.Context;

import io.cynodex.app.R;

public class TimeTable {
    public String day_id;
    public String open;
    public String close;
    /**
     * Set once this entry has been merged into an earlier group, so it does not start a group of
     * its own.
     */
    public boolean used = false;

    /**
     * Maps the day argument, not day_id; an unknown value returns an empty string and a null one
     * throws.
     */
    public String getDayName( String day, Context context){
        String dayName = "";
        switch (day){
            case "sun":
                dayName = context.getString(R.string.sunday);
                break;
            case "mon":
                dayName = context.getString(R.string.monday);
                break;
            case "tue":
                dayName = context.getString(R.string.tuesday);
                break;
            case "wed":
                dayName = context.getString(R.string.wednesday);
                break;
            case "thu":
                dayName = context.getString(R.string.thursday);
                break;
            case "fri":
                dayName = context.getString(R.string.friday);
                break;
            case "sat":
                dayName = context.getString(R.string.saturday);
                break;
        }
        return dayName;
    }

    @Override
    public String toString() {
        return day_id + " " + open + " - " + close;
    }

    /**
     * Sunday is 1 through Saturday 7; an unknown id gives 0 and a null id throws
     * NullPointerException. Grouping only joins numbers that differ by one, so Saturday (7) and
     * Sunday (1) are never merged.
     */
    public static int getOrd(String day_id) {
        int ord = 0;
        switch (day_id){
            case "sun":
                ord = 1;
                break;
            case "mon":
                ord = 2;
                break;
            case "tue":
                ord = 3;
                break;
            case "wed":
                ord = 4;
                break;
            case "thu":
                ord = 5;
                break;
            case "fri":
                ord = 6;
                break;
            case "sat":
                ord = 7;
                break;
        }
        return ord;
    }
}
