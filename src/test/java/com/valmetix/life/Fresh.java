package com.valmetix.life;

import com.valmetix.life.myapplication.MyApplication;
import com.valmetix.life.tool.WristBandDevice;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Test helper: Robolectric gives each test a new Application but keeps the app's static fields
 * (all tests share one sandbox, since the native library loads once); this puts back the ones a
 * new start of the process would have.
 */
public class Fresh {

    /**
     * Call first in setUp, before any activity or service reads these statics.
     */
    public static void statics() throws Exception {
        set(WristBandDevice.class, "instance", null);
        set(WristBandDevice.class, "mDeviceListHandle", null);
        WristBandDevice.mActivityHandler = null;
        MyApplication.mDevice = null;
        MyApplication.isBluetoothConnection = false;
        MyApplication.isSync = false;
        MyApplication.syncBoolean = false;
        MyApplication.isActivityTab = false;
        MyApplication.flag = false;
        // USA starts true, unlike the other flags reset here.
        MyApplication.USA = true;
        MyApplication.saveDataTimes = 0;
        MyApplication.heartRateNumber = 0;
        // A new list, not a clear, so nothing the previous test still holds is emptied.
        MyApplication.list = new ArrayList<>();
        MyApplication.heartPastHeart.clear();
        MyApplication.heartNumber.clear();
        MyApplication.selectProgressLayout = null;
        MyApplication.activityProgressLayout = null;
        MyApplication.sharedStep = 0;
        com.valmetix.life.activity.MainActivity.activityOrHeart = true;
        com.valmetix.life.activity.GuideActivity.addE3 = false;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
