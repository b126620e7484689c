/*
 * Holds a run of days that share hours; toString prints e.g. "mon-fri 09:00 - 18:00", or the
 * single day alone when fromDay equals toDay.
 */
package io.cynodex.app.models;

public class TimeTableGroup {
        public String fromDay;
        public String toDay;
        public String open;
        public String close;
        @Override
        public String toString() {
            String str = fromDay;
            if(!fromDay.equals(toDay) )
                str += "-" + toDay;
            return str + " " + open + " - " + close;
        }
    }
