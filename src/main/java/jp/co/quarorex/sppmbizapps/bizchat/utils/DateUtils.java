/*
 * Turns timestamps of the form yyyy-MM-dd HH:mm:ss into the Japanese labels shown in the comment
 * list separators and in the talk list. The two display methods choose a label by testing for
 * today, yesterday and, for the talk list, the current week, then format it with getFormatDate or
 * getWeek. Each helper parses the string itself with a new SimpleDateFormat. A parse failure is
 * printed and becomes false, an empty string or null rather than an exception.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Wraps the label in "--- " and " ---": 今日 for today, 昨日 for yesterday, otherwise the
     * month/day and short Japanese weekday from M/d(E) with Locale.JAPAN.
     */
    public static String getShowDateForCommentList(String date) {
        String showDate = "--- ";
        try {
            if (isToday(date)) {
                showDate += "今日";
            } else if (isYesterday(date)) {
                showDate += "昨日";
            } else {
                showDate += getFormatDate("M/d(E)", date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return showDate + " ---";
    }

    public static String getFormatDate(String pattern, String date) {

        String format = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.JAPAN);
            SimpleDateFormat sdfYmdHs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The input is read in the default locale and the output is written in the given
            // pattern with Japanese names. The result is null when the input does not parse.
            format = sdf.format(sdfYmdHs.parse(date).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return format;
    }

    /**
     * Yesterday is tested before the current week, so it shows 昨日 even within the same week. A
     * timestamp from today ending 09:05:00 shows "09:05", older ones show the month and
     * zero-padded day, and any exception yields "".
     */
    public static String getShowDateForTalkList(String date) {
        String formatShowDate = "";
        try {
            if (isToday(date)) {
                formatShowDate = getFormatDate("HH:mm", date);
            } else if (isYesterday(date)) {
                formatShowDate = "昨日 ";
            } else if (inSameWeek(date)) {
                formatShowDate = getWeek(date);
            } else {
                date.split(" ")[0].split("-");
                formatShowDate = getFormatDate("M/dd", date);
            }

        } catch (Exception e) {

        }

        return formatShowDate;
    }

    /**
     * ２つの日付が同じ日かどうかを判定
     */
    public static boolean isSameDay(String date1, String date2) {
        // A null on either side counts as the same day. Otherwise only the text before the first
        // space is compared, so the times are ignored.
        if (date1 == null || date2 == null) {
            return true;
        }

        String[] d1 = date1.split(" ");
        String[] d2 = date2.split(" ");

        return d1[0].equals(d2[0]);
    }

    /**
     * 指定された日付が今日の日付かどうかを判定
     */
    public static boolean isToday(String dateTime) {
        boolean isToday = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(dateTime);
            // Delegates to android.text.format.DateUtils.isToday, comparing the parsed instant
            // with the current day.
            isToday = android.text.format.DateUtils.isToday(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isToday;
    }

    /**
     * 受け取った日付が昨日の日付かどうかを判定
     */
    public static boolean isYesterday(String dateTime) {
        boolean isYesterday = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(dateTime);
            // Moving the instant forward by one day and asking whether it then falls today
            // identifies yesterday.
            isYesterday = android.text.format.DateUtils.isToday(date.getTime() + android.text.format.DateUtils.DAY_IN_MILLIS);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isYesterday;
    }

    /**
     * 指定された日付が今週の日付かどうかを判定
     */
    public static boolean inSameWeek(String dateTime) {
        boolean isSameWeek = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(dateTime);

            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            // WEEK_OF_YEAR comes from a default-locale Calendar, and both the year and the week
            // number must match the current ones.
            int currentWeekInYear = calendar.get(Calendar.WEEK_OF_YEAR);

            calendar.setTimeInMillis(date.getTime());
            if (currentYear == calendar.get(Calendar.YEAR) &&
                    currentWeekInYear == calendar.get(Calendar.WEEK_OF_YEAR)) {
                isSameWeek = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isSameWeek;
    }

    public static String getWeek(String dateTime){
        String week = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(dateTime);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(date.getTime());
            // DAY_OF_WEEK runs from Calendar.SUNDAY to SATURDAY, and each value maps to the full
            // Japanese weekday name; an unparseable input leaves "".
            int iWeek = cal.get(Calendar.DAY_OF_WEEK);

            switch (iWeek) {
                case Calendar.SUNDAY:
                    week = "日曜日";
                    break;
                case Calendar.MONDAY:
                    week = "月曜日";
                    break;
                case Calendar.TUESDAY:
                    week = "火曜日";
                    break;
                case Calendar.WEDNESDAY:
                    week = "水曜日";
                    break;
                case Calendar.THURSDAY:
                    week = "木曜日";
                    break;
                case Calendar.FRIDAY:
                    week = "金曜日";
                    break;
                case Calendar.SATURDAY:
                    week = "土曜日";
                    break;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return week;
    }
}
