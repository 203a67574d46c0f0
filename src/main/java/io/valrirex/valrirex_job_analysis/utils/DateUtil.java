/*
 * Converts between date strings, Date objects and epoch values using SimpleDateFormat and
 * java.time, and turns timestamps into relative "ago" text through RelativeDateFormat.time_before.
 * For strings ending in "Z", the UTC wall-clock fields are read as if they were in the system
 * default zone. time_before builds its now the same way, so the zone offset cancels in the
 * difference. Other timestamps go through substract, which removes a trailing "+HH:mm" style
 * offset with calendar arithmetic. Each call builds its own formatter, and nothing is shared
 * between calls. Several methods return null, "" or 0 on failure, while some let parse errors
 * reach the caller.
 */
package io.valrirex.valrirex_job_analysis.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    /**
     * 功能描述: 时间格式化
     *
     * @param date   时间
     * @param forMat 时间格式
     * @return String
     */
    public static String formatDate(Date date, String forMat) {
        // An invalid pattern makes this constructor throw IllegalArgumentException outside the
        // try, so it reaches the caller. A null date fails inside format and yields null.
        SimpleDateFormat sdf = new SimpleDateFormat(forMat);
        try {
            return sdf.format(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * dataTime转化转几天前，几小时前的格式
     */
    public static String compatibleTime(String time) {
        // A null time throws NullPointerException here. In this branch a parse failure also
        // propagates, because only the offset branch below is inside a try.
        if (time.contains("Z")) {
            ZoneId zoneId = ZoneId.systemDefault();
            // Drops the trailing "Z", so "2019-08-14T06:36:45.421948075Z" parses as the zone-less
            // wall clock 2019-08-14T06:36:45.421948075.
            LocalDateTime localDateTime = LocalDateTime.parse(time.substring(0, time.length() - 1));
            ZonedDateTime zdt = localDateTime.atZone(zoneId);
            return RelativeDateFormat.time_before(Date.from(zdt.toInstant()));
        }
        try {
            // Strings without "Z" must carry milliseconds and end in a six-character offset such
            // as "+08:00". Any failure is printed, and the method falls through to return "".
            return RelativeDateFormat.time_before(substract(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static Date substract(String timeDesc) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // This takes the three characters that end three before the end. For
        // "2019-08-14T10:00:00.000+08:00" that is "+08", and the offset minutes "00" with the same
        // sign. The parse reads only the prefix the pattern covers, in the system default zone,
        // as RelativeDateFormat.time_before reads its now.
        String timeCal = timeDesc.substring(timeDesc.length() - 6, timeDesc.length() - 3);
        Date date = sdf.parse(timeDesc);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Example "-05:30": timeCal is "-05", so five hours are added. The minute term then parses
        // "-30" and adds thirty minutes.
        if (Integer.parseInt(timeCal) > 0) {
            cal.add(Calendar.HOUR_OF_DAY, -Integer.parseInt(timeCal));
        } else {
            cal.add(Calendar.HOUR_OF_DAY, -Integer.parseInt(timeCal));
        }
        cal.add(Calendar.MINUTE, -Integer.parseInt(timeCal.charAt(0) + timeDesc.substring(timeDesc.length() - 2)));
        return cal.getTime();
    }

    /**
     * Gives whole seconds from dateFrom to dateTo, negative when dateTo is earlier. Long division
     * truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1.
     */
    public static long calculartorDateSecond(Date dateFrom, Date dateTo) {
        return (dateTo.getTime() - dateFrom.getTime()) / 1000;
    }

    /**
     * 时间差 精确到秒
     * @param from
     * @param to
     * @return long
     */
    public static long calculateSecond(String from, String to) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d1 = null;
        Date d2 = null;
        // Both strings are read in the system default zone. A parse failure is swallowed here and
        // leaves d1 or d2 null, so the getTime calls below throw NullPointerException.
        try {
            d1 = format.parse(from);
            d2 = format.parse(to);
        } catch (Exception ee) {
        }
        //Calculate time difference in seconds
        long a = d1.getTime();
        long b = d2.getTime();
        // The millisecond difference is truncated to whole seconds, narrowed to int, then widened
        // back to long for the return.
        int c = (int) ((b - a) / 1000);
        return c;
    }

    public static String transferUTC(Date date) {
        SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss a", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = "";
        try {
            // The round trip through the seconds-only pattern drops milliseconds. It then renders
            // e.g. "Aug-14-2019 06:36:45 AM +UTC" in UTC. Any failure returns "".
            timestamp = sdf.format(_sdf.parse(_sdf.format(date))) + " +UTC";
        } catch (Exception e) {
        }
        return timestamp;
    }

    /**
     * UTC(协调世界时) 转本地时间
     */
    public static String utcToLocal(String date) {
        // Example: with a UTC+8 system zone, "2019-08-14T06:36:45.421948075Z" becomes "2019-08-14
        // 14:36:45". The seconds-only patterns drop the fractional part.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime = LocalDateTime.parse(date.substring(0, date.length() - 1));
        // atZone keeps the same wall-clock fields, so the formatted text is just the input's date
        // and time.
        ZonedDateTime zonedDateTime =localDateTime.atZone(ZoneId.systemDefault());
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyy-MM-dd HH:mm:ss");
        String localTimeStr = null;
        try {
            // Reading that text as UTC and writing it again in the default zone is the step that
            // applies the local offset. Only ParseException is caught, and a malformed ISO string
            // has already thrown from LocalDateTime.parse above.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date UTCDate = dateFormat.parse(zonedDateTime.format(dateTimeFormatter));
            dateFormat.setTimeZone(TimeZone.getDefault());
            localTimeStr = dateFormat.format(UTCDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return localTimeStr;
    }

    public static String utcToDate(String date) {
        try {
            ZoneId zoneId = ZoneId.systemDefault();
            // Unlike utcToLocal, no offset is applied here. The wall clock is placed in the system
            // zone and formatted back in that zone, so main's sample prints "2019-08-14 06:36:45".
            // Any failure, including null input, returns null.
            LocalDateTime localDateTime = LocalDateTime.parse(date.substring(0, date.length() - 1));
            ZonedDateTime zdt = localDateTime.atZone(zoneId);
            return formatDate(Date.from(zdt.toInstant()), "yyy-MM-dd HH:mm:ss");
        } catch (Exception e) {
            return null;
        }
    }

    public static long getLongTime(String date){
        try{
            // Returns epoch milliseconds for the text read in the system default zone. Null or
            // unparsable input returns 0, which cannot be told apart from the epoch instant
            // itself.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = dateFormat.parse(date);
            return d.getTime();
        }catch (Exception e) {
            return 0;
        }
    }

    /**
     * 转换日期格式
     */
    public static String formatStringDate(String date,String format,String currentForMat) {
        try {
            // Example: "14/08/2019" read with "dd/MM/yyyy" and written with "yyyy-MM-dd" gives
            // "2019-08-14". Any exception, including an invalid pattern, returns null.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            Date d = simpleDateFormat.parse(date);
            simpleDateFormat= new SimpleDateFormat(currentForMat);
            return simpleDateFormat.format((d));

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Prints utcToLocal's result, its epoch milliseconds from getLongTime, and utcToDate's result
     * for one sample timestamp.
     */
    public static void main(String[] args) {
        String date = "2019-08-14T06:36:45.421948075Z";
        String date1=utcToLocal(date);
        long date2 =getLongTime(date1);
        System.out.println(date1);
        System.out.println(date2);
        System.out.println(utcToDate(date));
    }
}
