package com.valmetix.life.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarUtil {

    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public static String getFormatDateTime(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }

    public static String getNowTime(String pattern) {
        return getFormatDateTime(new Date(), pattern);
    }

    /** Today as the date lines show it (e.g. "MM-d-yyyy"). */
    public static String getNowTimeShow(String pattern) {
        return getFormatDateTime(new Date(), pattern);
    }

    /** Days from b to a (both "yyyy-MM-dd"), as a String. */
    public static String getTwoDay(String a, String b) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            long diff = format.parse(a).getTime() - format.parse(b).getTime();
            return String.valueOf(Math.round(diff / 86400000.0));
        } catch (ParseException e) {
            return "0";
        }
    }

    /** The day n days before today. */
    public static Date getDateBeforeOrAfter(int n) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -n);
        return calendar.getTime();
    }

    /** The "yy-MM-dd" dates from n days ago to today. */
    public static ArrayList<String> getDatelist(int n) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = n; i >= 0; i--) {
            list.add(getFormatDateTime(getDateBeforeOrAfter(i), "yy-MM-dd"));
        }
        return list;
    }

    /** English short month name of 1..12, "" otherwise. */
    public static String getCurrentMay(int month) {
        return month >= 1 && month <= 12 ? MONTHS[month - 1] : "";
    }

    /** [year, month, day] of the day before the given one (month 1..12). */
    public static ArrayList<Integer> getTheDayBefore(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        ArrayList<Integer> list = new ArrayList<>();
        list.add(calendar.get(Calendar.YEAR));
        list.add(calendar.get(Calendar.MONTH) + 1);
        list.add(calendar.get(Calendar.DAY_OF_MONTH));
        return list;
    }

    /** "yyyy-MM-dd" -> {year, month, day} */
    public static int[] splitNowTime(String date) {
        String[] parts = date.split("-");
        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    }
}
