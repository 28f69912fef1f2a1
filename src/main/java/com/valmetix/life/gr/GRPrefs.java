/*
 * Stores sync and login state in the private "smartFIT" SharedPreferences through a single
 * instance holding a Context. createInstance must run before getInstance is used, or getInstance
 * returns null. Each method opens the preferences again and writes with commit.
 */
package com.valmetix.life.gr;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class GRPrefs {

    private static final String PREF_KEY = "smartFIT";
    /**
     * Stays null until createInstance is called.
     */
    private static GRPrefs instance;

    private Context context;

    private GRPrefs() {
    }

    /**
     * Each call replaces the instance and its Context.
     */
    public static void createInstance(Context context) {
        instance = new GRPrefs();
        instance.context = context;
    }

    public static GRPrefs getInstance() {
        return instance;
    }

    //获取最后同步日期
    public Date getLastSync() {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_KEY,
                Context.MODE_PRIVATE);
        // When no sync has been saved, -1 gives a Date one millisecond before the epoch.
        long date = sharedPref.getLong(Constants.KEY_LAST_SYNC_DATE, -1);
        return new Date(date);
    }

    //储存最后同步日期
    public void setLastSync(Date date) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(Constants.KEY_LAST_SYNC_DATE, date.getTime());
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    //返回用户Token
    public String getToken() {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_KEY,
                Context.MODE_PRIVATE);
        // Returns null when no token is stored.
        return sharedPref.getString(Constants.KEY_API_TOKEN, null);
    }

    //登录后储存Token和用户id
    public void saveToken(String token, String userId) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The token and user id are written in one commit, so they are saved together.
        editor.putString(Constants.KEY_API_TOKEN, token);
        editor.putString(Constants.KEY_USER_ID, userId);
        editor.commit();
    }

    //注销Token和用户ID
    public void removeToken() {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Both keys are removed in the same commit.
        editor.remove(Constants.KEY_API_TOKEN);
        editor.remove(Constants.KEY_USER_ID);
        editor.commit();
    }

}
