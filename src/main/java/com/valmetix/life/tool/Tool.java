package com.valmetix.life.tool;

/** Day totals of the first 0x07 answer, kept until the second one stores the day. */
public class Tool {
    public static int steps;
    public static int calories;
}
