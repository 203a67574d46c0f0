/*
 * Builds time labels measured against a "now" made from the current UTC wall-clock fields placed
 * in the system default zone. date_before lists the preceding days as "yyyy-MM-dd" strings.
 * time_before splits the gap between that now and a given Date into days, hours, minutes and
 * seconds, then picks an "ago" phrase from them. The Z branch of DateUtil.compatibleTime builds
 * its Dates the same way, so the zone offset cancels out.
 */
package io.valrirex.valrirex_job_analysis.utils;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class RelativeDateFormat {
    public static void main(String[] args) {
        date_before(7);
    }

    public static List<String> date_before(Integer number) {
        List<String> dates = new ArrayList<>();
        LocalDateTime localDateTime = LocalDateTime.now(Clock.systemUTC());
        ZoneId zoneId = ZoneId.systemDefault();
        // Formatting this Date in the system zone reproduces the UTC wall clock, so the days below
        // are counted from the current UTC calendar day.
        ZonedDateTime zdt = localDateTime.atZone(zoneId);
        Date date = Date.from(zdt.toInstant());

        // The list runs oldest first and leaves out today. With number 7 on UTC day 2019-08-14, i
        // runs from 6 down to 0 and subtracts 7 through 1 days, giving 2019-08-07 through
        // 2019-08-13. Zero yields an empty list, and null throws when unboxed.
        for (int i = number - 1; i >= 0; i--) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            calendar.add(Calendar.DATE, -(i+1));
            Date new_date = calendar.getTime();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String dateString = formatter.format(new_date);
            dates.add(dateString);
        }
        return dates;
    }

    public static String time_before(Date date) {
        LocalDateTime localDateTime = LocalDateTime.now(Clock.systemUTC());
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime zdt = localDateTime.atZone(zoneId);
        Date now_date = Date.from(zdt.toInstant());

        // delta is positive when date is in the past. A date a few seconds ahead gives text such
        // as "-5 secs ago". A date a minute or more ahead matches no branch and returns "".
        long delta = now_date.getTime() - date.getTime();
        long nd = 1000 * 24 * 60 * 60;
        long nh = 1000 * 60 * 60;
        long nm = 1000 * 60;
        long ns = 1000;
        long day = delta / nd;
        long hour = delta % nd / nh;
        long min = delta % nd % nh / nm;
        long sec = delta % nd % nh % nm / ns;
        String result = "";

        if (day == 0 && hour == 0 && min == 0) {
            result = sec + " secs ago";
        }
        if (day == 0 && hour == 0 && min > 0) {
            if (min == 1) {
                result = "1 min ago";
            } else {
                result = min + " mins ago";
            }
        }
        if (day == 0 && hour > 0) {
            if (min > 0) {
                result = hour + (hour > 1 ? " hrs" : " hr") + " " + min + (min > 1 ? " mins" : " min") +" ago";
            } else {
                result = hour + (hour > 1 ? " hrs" : " hr") + " ago";
            }
        }
        // Days show at most one smaller unit, and this form has no "ago". 90061000 ms (1 day 1 hr
        // 1 min 1 sec) returns "1 day 1 hr " with the minutes dropped, while 2 days and 5 minutes
        // gives "2 days 5 mins".
        if (day > 0) {

            result =  day +(day > 1 ? " days " : " day ");
            if(hour > 0){
                result += hour + (hour > 1 ? " hrs " : " hr ");
                return result;
            }

            if(min>0){
                result += min + (min > 1 ? " mins" : " min");
            }

        }
        return result;
    }
}
