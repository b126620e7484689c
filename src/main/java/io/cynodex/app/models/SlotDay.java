/*
 * Groups the slots of one calendar day and formats that day's weekday and month in the default
 * locale.
 */
package io.cynodex.app.models;

import android.content.Context;

import io.cynodex.app.R;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;

public class SlotDay extends BaseModel {
    private LocalDate day;
    private List<Slot> slots;

    public SlotDay(Date date, List<Slot> slots) {
        this.slots = slots;
        // The Date is cut to a date-only LocalDate in the default time zone, so any time of day is
        // dropped.
        day = new LocalDate(date);
    }

    public String getDayName(){
        return day.dayOfWeek().getAsShortText(Locale.getDefault());
    }

    public int getDayNumber(){
        return  day.getDayOfMonth();
    }

    public String getMonth(){
        return day.monthOfYear().getAsShortText(Locale.getDefault());
    }

    public LocalDate getDay() {
        return day;
    }

    public void setDay(LocalDate day) {
        this.day = day;
    }

    public List<Slot> getSlots() {
        return slots;
    }

    public void setSlots(List<Slot> slots) {
        this.slots = slots;
    }

    /**
     * Compares against today's local date and returns the today, tomorrow or after-tomorrow string
     * for offsets 0, 1 and 2; any other day, past ones included, gives an empty string.
     */
    public String getAlias(Context context){
        LocalDate today = new LocalDate();
        if(today.equals(day))
            return context.getString(R.string.today);

        if(today.plusDays(1).equals(day))
            return context.getString(R.string.tomorrow);

        if(today.plusDays(2).equals(day))
            return context.getString(R.string.after_tomorrow);

        return "";
    }
}
