package com.valmetix.life.calendar;

import java.util.Calendar;

/** The day a tab shows; starts at today. */
public class CalendarData {

    private final Calendar calendar = Calendar.getInstance();

    /** One day forward (the tabs' "add" button), as "MM-d-yyyy". */
    public String onClickPre() {
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return CalendarUtil.getFormatDateTime(calendar.getTime(), "MM-d-yyyy");
    }

    /** One day back (the tabs' "reduce" button), as "MM-d-yyyy". */
    public String onClickNext() {
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return CalendarUtil.getFormatDateTime(calendar.getTime(), "MM-d-yyyy");
    }

    public String getCurrentYear() {
        return String.valueOf(calendar.get(Calendar.YEAR));
    }

    public String getCurrentMonth() {
        return String.valueOf(calendar.get(Calendar.MONTH) + 1);
    }

    public String getCurrentDay() {
        return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    }
}
