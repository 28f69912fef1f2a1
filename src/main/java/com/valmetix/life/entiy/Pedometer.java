package com.valmetix.life.entiy;

/** One day of band data, as kept in the table db_pedometer_info. */
public class Pedometer {
    public int year;
    public int month;
    public int day;
    public int steps;
    /** kcal x100 */
    public int calories;
    /** tens of metres */
    public int distance;
    /** minutes */
    public int activityTime;
    /** goal reached, % */
    public int dailyGoal;
    /** steps of each quarter hour (96) */
    public int[] step;
    /** sleep value of each quarter hour (96), noon to noon; -1 awake, 0 none */
    public int[] slept;
    /** minutes */
    public int sleepTime;
    public long idInDatabase;
}
