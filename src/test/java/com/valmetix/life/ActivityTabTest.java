package com.valmetix.life;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.valmetix.life.activity.MainActivity;
import com.valmetix.life.host.Band;
import com.valmetix.life.host.Phone;
import com.valmetix.life.tool.SaveDataBase;
import com.valmetix.life.entiy.Pedometer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class ActivityTabTest {
    private Band band;

    @Before
    public void setUp() throws Exception {
        Fresh.statics();
        Phone.allowBluetooth(); 
        band = new Band("blestep-01", false);
        band.install();
        int[] q = new int[96];
        q[40] = 300; q[41] = 1200;
        band.steps.put(LocalDate.now(), q);
        int[] y = new int[96];
        y[50] = 500;
        band.steps.put(LocalDate.now().minusDays(1), y);
    }

    @Test
    public void probe() throws Exception {
        Phone.app().getSharedPreferences("jstyle_ad269", Context.MODE_PRIVATE).edit()
                .putString("macAddress", Band.ADDRESS).commit();
        com.valmetix.life.myapplication.MyApplication.setNameBoolean = true;
        MainActivity main = Phone.open(MainActivity.class, new Intent());
        for (int i = 0; i < 4; i++) {
            Phone.pass(500);
            System.out.println("T" + i + " " + Phone.texts(main) + " cmds=" + band.received.size() + " toast=" + ShadowToast.getTextOfLatestToast());
        }
        LocalDate d = LocalDate.now();
        Pedometer p = SaveDataBase.getPeodeterInfo(main, d.getYear(), d.getMonthValue(), d.getDayOfMonth());
        System.out.println("db " + (p == null ? null : p.steps + " " + p.calories + " " + p.distance + " " + p.dailyGoal));
        for (Pedometer r : SaveDataBase.getNewPedometers(main, false)) System.out.println("row " + r.year + "-" + r.month + "-" + r.day + " s=" + r.steps + " c=" + r.calories + " d=" + r.distance + " g=" + r.dailyGoal + " t=" + r.activityTime + " step=" + (r.step == null ? null : r.step[40] + "," + r.step[41] + "," + r.step[50]) + " slept=" + (r.slept == null ? null : java.util.Arrays.toString(r.slept)));
        StringBuilder sb = new StringBuilder();
        for (byte[] c : band.received) sb.append(String.format("%02X:%02X ", c[0], c[1]));
        System.out.println(sb);
    }
}
