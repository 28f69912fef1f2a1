/*
 * Splits a time string at every colon, so "07:30" gives {"07", "30"} and input without a colon
 * gives a one-element array.
 */
package com.valmetix.life.tool;

public class TimeUtil {
    /** "HH:mm" -> {"HH", "mm"} */
    public static String[] splitTimeStr(String time) {
        return time.split(":");
    }
}
