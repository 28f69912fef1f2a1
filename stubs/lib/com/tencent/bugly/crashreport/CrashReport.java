/*
 * Plain stand-in for Tencent Bugly's CrashReport: the real one sends crash reports to the vendor's
 * servers, which no run here may reach. It does nothing but log the call.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i("CrashReport", "initCrashReport(" + appId + ", debug=" + isDebug + "): stand-in, nothing reported");
    }
}
