/*
 * Launches LoadingActivity as the launcher would and checks where the splash leads: GuideActivity
 * when no band address is saved, and MainActivity, which connects to the installed band, when one
 * is. launch() checks that the splash is still open one second before SKIPTIME and finishing once
 * it has passed.
 */
package com.valmetix.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valmetix.life.activity.GuideActivity;
import com.valmetix.life.activity.LoadingActivity;
import com.valmetix.life.activity.MainActivity;
import com.valmetix.life.host.Band;
import com.valmetix.life.host.HostRunner;
import com.valmetix.life.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The splash opens the guide for a new user, the main screen once a band was paired. */
@RunWith(HostRunner.class)
public class StartTest {
    private Band band;

    @Before
    public void setUp() throws Exception {
        Fresh.statics();
        Phone.allowBluetooth();
        // A heart-rate band, installed as bonded before the splash starts.
        band = new Band("blestep-HR01", true);
        band.install();
    }

    private Activity launch() throws Exception {
        Activity splash = Phone.open(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
        // One second short of the splash time, so finishing here would mean it left too early.
        Phone.pass(LoadingActivity.SKIPTIME - 1000);
        assertTrue("the splash waits", !splash.isFinishing());
        Phone.pass(1000);
        assertTrue(splash.isFinishing());
        // The activity the splash started.
        return Phone.follow();
    }

    @Test
    public void newUserLandsOnGuide() throws Exception {
        Activity screen = launch();
        assertEquals(GuideActivity.class, screen.getClass());
        assertTrue(Phone.texts(screen).contains("Heart rate band"));
    }

    @Test
    public void pairedUserLandsOnMainAndReconnects() throws Exception {
        // The band's address saved under the key the app reads, as for a user who paired before.
        Phone.app().getSharedPreferences("jstyle_ad269", Context.MODE_PRIVATE).edit()
                .putString("macAddress", Band.ADDRESS).commit();
        Activity screen = launch();
        assertEquals(MainActivity.class, screen.getClass());
        // Gives the connection time to complete; the band reports it 5 ms after the app opens it.
        Phone.pass(100);
        assertTrue(band.isConnected());
        assertTrue(Phone.texts(screen).contains("Heart rate"));
    }
}
