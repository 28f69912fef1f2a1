package com.valmetix.life.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valmetix.life.activity.LoadingActivity;

import org.junit.Test;

import java.time.LocalDate;
import org.junit.runner.RunWith;

/**
 * The start: runs the app in Robolectric as a phone would, with the stand-in band and servers.
 * MyApplication starts, the launcher opens LoadingActivity, the splash passes, and the screen it
 * reaches is printed and photographed. -Dband=saved starts it with a band paired before.
 * Run it with the command in README.md.
 */
@RunWith(HostRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        HostServers.start();
        Phone.allowBluetooth();
        Band band = new Band("blestep-HR01", true);
        band.install();
        for (int d = 0; d < 7; d++) {
            int[] steps = new int[96], sleep = new int[96];
            for (int q = 0; q < 96; q++) {
                steps[q] = q >= 32 && q < 80 ? 60 + (q * 37 + d * 11) % 140 : 0;
                sleep[q] = q < 28 ? 1 + (q * 7 + d) % 20 : 0;
            }
            band.steps.put(LocalDate.now().minusDays(d), steps);
            band.sleep.put(LocalDate.now().minusDays(d), sleep);
        }
        if ("saved".equals(System.getProperty("band"))) {
            Phone.app().getSharedPreferences("jstyle_ad269", Context.MODE_PRIVATE).edit()
                    .putString("macAddress", Band.ADDRESS).commit();
        }
        Activity splash = Phone.open(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
        Phone.report(splash);
        Phone.pass(LoadingActivity.SKIPTIME);
        Activity screen = Phone.follow();
        Phone.pass(5000);
        Phone.report(screen);
        System.out.println("Band connected: " + band.isConnected());
    }
}
