/*
 * Stores one SQLite row per band day and keeps the newest stored day in the "date" preference.
 * Writers insert or update a row and then call moveDate. Readers go through query, which rebuilds
 * Pedometer objects, including the two 96-slot arrays kept as comma-joined text. The synced column
 * tracks upload to GiftRunners: a row starts at 0, setPedometerSynced sets 1, and an update that
 * changes the steps of a row at 1 moves it to 2. Each database method is synchronized on the class
 * and opens and closes its own connection.
 */
package com.valmetix.life.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valmetix.life.entiy.Pedometer;

import java.util.ArrayList;
import java.util.Locale;

/** The stored days (SQLite, one row per day) and the app's small settings (SharedPreferences). */
public class SaveDataBase {

    private static final String TABLE = "db_pedometer_info";
    /**
     * A separate preferences file from the USERS_INFO file that PersonInfoActivity writes.
     */
    private static final String PREFS = "save_data";
    /** synced: 0 never sent to GiftRunners, 1 sent, 2 sent and its steps changed since */
    private static final int NEW = 0, SYNCED = 1, EDITED = 2;

    public static class SaveDateBaseHelp extends SQLiteOpenHelper {
        public SaveDateBaseHelp(Context context) {
            // Database file "pedometer.db" at schema version 1. The table is created by onCreate
            // the first time a database is requested.
            super(context, "pedometer.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // values() never sets synced, so every inserted row takes the column default of 0 and
            // starts as never sent.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " year INTEGER, month INTEGER, day INTEGER, steps INTEGER, calories INTEGER,"
                    + " distance INTEGER, activity_time INTEGER, daily_goal INTEGER, sleep_time INTEGER,"
                    + " step TEXT, slept TEXT, synced INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Rows are matched on the three integer date fields. When several rows share a date, the first
     * the query returns is used. When none match, the result is null, which ProgressActivity
     * skips.
     */
    public static synchronized Pedometer getPeodeterInfo(Context context, int year, int month, int day) {
        ArrayList<Pedometer> list = query(context, "year=? AND month=? AND day=?",
                String.valueOf(year), String.valueOf(month), String.valueOf(day));
        // query always returns a list, never null, so only the empty case needs handling.
        return list.isEmpty() ? null : list.get(0);
    }

    public static synchronized void savePedometerInfo(Context context, Pedometer p) {
        SQLiteDatabase db = new SaveDateBaseHelp(context).getWritableDatabase();
        // The new row id is written back into the object, so a later updatePedometerInfo on the
        // same object targets this row. insert returns -1 when it fails.
        p.idInDatabase = db.insert(TABLE, null, values(p));
        db.close();
        // Runs after the row is written, so "date" only moves forward for days that were stored.
        moveDate(context, p);
    }

    public static synchronized void updatePedometerInfo(Context context, Pedometer p) {
        SQLiteDatabase db = new SaveDateBaseHelp(context).getWritableDatabase();
        String id = String.valueOf(p.idInDatabase);
        // This has to run before the update below, because it compares the old stored steps with
        // the new value. For a row with synced 1 and steps 5000, a new value of 5200 sets synced
        // to 2, while 5000 leaves it at 1. A row at 0 stays at 0, since it is still unsent.
        db.execSQL("UPDATE " + TABLE + " SET synced=" + EDITED + " WHERE _id=? AND synced=" + SYNCED
                + " AND steps<>?", new Object[]{id, p.steps});
        // values() leaves synced out, so the flag set just above survives the overwrite of the
        // other columns.
        db.update(TABLE, values(p), "_id=?", new String[]{id});
        db.close();
        moveDate(context, p);
    }

    /** Days never sent to GiftRunners (edited false), or sent and changed since (edited true). */
    public static synchronized ArrayList<Pedometer> getNewPedometers(Context context, boolean edited) {
        // A false argument selects rows with synced 0, and true selects rows with synced 2. Rows
        // at 1 are never returned.
        return query(context, "synced=?", String.valueOf(edited ? EDITED : NEW));
    }

    public static synchronized void setPedometerSynced(Context context, long id) {
        SQLiteDatabase db = new SaveDateBaseHelp(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        // Sets 1 whatever the previous value was, 0 or 2.
        values.put("synced", SYNCED);
        db.update(TABLE, values, "_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    public static String getSaveDate(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void saveUserInfo(Context context, String key, String value) {
        // commit() writes synchronously, so a following getSaveDate already sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** "date" ("yyyy-MM-dd") is the newest stored day: the sync timers compare it with today. */
    private static void moveDate(Context context, Pedometer p) {
        // Zero padding makes string order equal date order: month 9 becomes "09" and sorts before
        // "10", which an unpadded "9" would not.
        String date = String.format(Locale.US, "%04d-%02d-%02d", p.year, p.month, p.day);
        // With no saved value, the default is compared. Only a strictly later day is written, so
        // saving or updating an older day never moves "date" back.
        if (date.compareTo(getSaveDate(context, "date", "2015-01-01")) > 0) {
            saveUserInfo(context, "date", date);
        }
    }

    private static ArrayList<Pedometer> query(Context context, String where, String... args) {
        ArrayList<Pedometer> list = new ArrayList<>();
        SQLiteDatabase db = new SaveDateBaseHelp(context).getReadableDatabase();
        // Rows come back sorted by year, month and day as integers, so callers get them oldest
        // first.
        Cursor c = db.query(TABLE, null, where, args, null, null, "year, month, day");
        while (c.moveToNext()) {
            Pedometer p = new Pedometer();
            // Column indexes are looked up by name, so the code does not depend on the column
            // order in CREATE TABLE.
            p.idInDatabase = c.getLong(c.getColumnIndex("_id"));
            p.year = c.getInt(c.getColumnIndex("year"));
            p.month = c.getInt(c.getColumnIndex("month"));
            p.day = c.getInt(c.getColumnIndex("day"));
            p.steps = c.getInt(c.getColumnIndex("steps"));
            p.calories = c.getInt(c.getColumnIndex("calories"));
            p.distance = c.getInt(c.getColumnIndex("distance"));
            p.activityTime = c.getInt(c.getColumnIndex("activity_time"));
            p.dailyGoal = c.getInt(c.getColumnIndex("daily_goal"));
            p.sleepTime = c.getInt(c.getColumnIndex("sleep_time"));
            // toArray turns a NULL or empty column into 96 zeros, so step and slept are never null
            // after a read.
            p.step = toArray(c.getString(c.getColumnIndex("step")));
            p.slept = toArray(c.getString(c.getColumnIndex("slept")));
            list.add(p);
        }
        c.close();
        db.close();
        return list;
    }

    /**
     * Neither _id nor synced is included, so inserts get an autoincrement id and the default flag,
     * and updates leave both untouched.
     */
    private static ContentValues values(Pedometer p) {
        ContentValues v = new ContentValues();
        v.put("year", p.year);
        v.put("month", p.month);
        v.put("day", p.day);
        v.put("steps", p.steps);
        v.put("calories", p.calories);
        v.put("distance", p.distance);
        v.put("activity_time", p.activityTime);
        v.put("daily_goal", p.dailyGoal);
        v.put("sleep_time", p.sleepTime);
        v.put("step", toText(p.step));
        v.put("slept", toText(p.slept));
        return v;
    }

    /** int[] kept as comma-joined text; null stays null */
    private static String toText(int[] a) {
        if (a == null) {
            // A null array is stored as SQL NULL, which reads back as 96 zeros.
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            // The comma goes before every element except the first, so {3, 0, 12} becomes
            // "3,0,12".
            sb.append(i == 0 ? "" : ",").append(a[i]);
        }
        return sb.toString();
    }

    /** a stored day always gives 96 values (zeros when none were stored) */
    private static int[] toArray(String s) {
        // The array always has a fixed 96 slots: stored text with more values is cut at 96, and
        // text with fewer leaves the tail at zero.
        int[] a = new int[96];
        // Skipping empty text avoids split(",") returning [""], which parseInt would reject.
        if (s != null && s.length() > 0) {
            String[] parts = s.split(",");
            for (int i = 0; i < parts.length && i < 96; i++) {
                // A piece that is not an integer throws NumberFormatException out of query.
                a[i] = Integer.parseInt(parts[i]);
            }
        }
        return a;
    }
}
