/*
 * Checks the sharing screen reached from MainActivity's drawer: the figures it shares come from
 * MyApplication's shared statics, each share button reports success or failure by toast, and the
 * shared text is read back from the ShareSDK log tag. setUp stores a record for today with 4321
 * steps before any screen opens. The first test deletes the picture in the app's files directory
 * to show that image shares fail and that reopening the screen restores it. The second connects
 * the band, waits for it to enter real-time mode, and makes it walk so that the shared figures
 * follow its live packets.
 */
package com.valmetix.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.valmetix.life.activity.MainActivity;
import com.valmetix.life.activity.SharingActivity;
import com.valmetix.life.entiy.Pedometer;
import com.valmetix.life.host.Band;
import com.valmetix.life.host.Phone;
import com.valmetix.life.myapplication.MyApplication;
import com.valmetix.life.tool.SaveDataBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.valmetix.life.host.HostRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

/** Sharing from the drawer: today's figures through the ShareSDK stand-in, live numbers from the band. */
@RunWith(HostRunner.class)
public class SharingTest {
    private Band band;

    @Before
    public void setUp() throws Exception {
        Fresh.statics();
        Phone.allowBluetooth();
        // A heart-rate band, installed as bonded.
        band = new Band("blestep-HR01", true);
        band.install();
        // today is stored: the main screen shows it and the sync has nothing older to fetch
        LocalDate today = LocalDate.now();
        Pedometer p = new Pedometer();
        p.year = today.getYear();
        p.month = today.getMonthValue();
        p.day = today.getDayOfMonth();
        p.steps = 4321;
        // A day is 96 quarter hours; quarter 40 starts at 10:00 (40 × 15 = 600 minutes).
        p.step = new int[96];
        p.slept = new int[96];
        p.step[40] = 4321;
        // Saved before MainActivity is built, so the main screen reads it on start.
        SaveDataBase.savePedometerInfo(Phone.app(), p);
    }

    /** MainActivity, the start button, Sharing: the main screen pauses as the sharing screen opens. */
    private SharingActivity openSharing(ActivityController<MainActivity> main) throws Exception {
        MainActivity activity = main.get();
        activity.findViewById(R.id.activity_page_start_btn).performClick();
        activity.findViewById(R.id.menu_sharing).performClick();
        // Peeking only checks which activity was requested; Phone.follow below opens it.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is paused before the sharing screen comes up, in the order a phone uses.
        main.pause();
        return (SharingActivity) Phone.follow();
    }

    private static String share(Activity sharing, int button) {
        // Reset first so a button that shows no toast returns null and not an earlier message.
        ShadowToast.reset();
        sharing.findViewById(button).performClick();
        Phone.pass(20);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachPlatformSharesTodayAndAMissingImageFails() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        Phone.pass(50);
        // One day back, to show that the shared figures do not follow the day on screen.
        main.get().findViewById(R.id.reduce_btn).performClick(); // yesterday on screen
        SharingActivity sharing = openSharing(main);
        assertEquals("today's steps go into the shared text", 4321, MyApplication.sharedStep);
        // Yesterday has no stored record, so the step count reads 0.
        assertEquals("yesterday stays on screen", "0", ((TextView) main.get().findViewById(R.id.activity_page_text1)).getText().toString());
        assertTrue(Phone.texts(sharing).contains("Share today's activity"));
        assertEquals("Shared successfully", share(sharing, R.id.sharing_facebook));
        List<ShadowLog.LogItem> posted = ShadowLog.getLogsForTag("ShareSDK");
        // The last message under the ShareSDK tag is the text of the share just made.
        String text = posted.get(posted.size() - 1).msg;
        assertTrue(text, text.contains(MyApplication.sharedCalories + "Kcal," + MyApplication.sharedTime + "Tijd"));
        assertEquals("Shared successfully", share(sharing, R.id.sharing_twitter));
        assertEquals("Shared successfully", share(sharing, R.id.sharing_email));

        // the activity picture copied from the assets is gone: image shares fail, Twitter (text only) still works
        File image = new File(sharing.getFilesDir(), "menu_app.png");
        // delete returns true only if the file existed, which shows that opening the sharing
        // screen had copied it.
        assertTrue(image.delete());
        assertEquals("Failed to share", share(sharing, R.id.sharing_facebook));
        assertEquals("Failed to share", share(sharing, R.id.sharing_email));
        // The Twitter share has no image, so the missing file does not matter to it.
        assertEquals("Shared successfully", share(sharing, R.id.sharing_twitter));

        // opening Sharing again copies the picture back
        sharing.findViewById(R.id.sharing_back).performClick();
        assertTrue(sharing.isFinishing());
        // A new instance; creating it copies the picture again.
        Activity again = Phone.open(SharingActivity.class, new Intent());
        assertTrue(image.isFile());
        assertEquals("Shared successfully", share(again, R.id.sharing_email));
    }

    @Test
    public void liveStepsFromBandUpdateSharedFigures() throws Exception {
        // With the band's address saved, the app connects to it on start, as in StartTest.
        Phone.app().getSharedPreferences("jstyle_ad269", Context.MODE_PRIVATE).edit()
                .putString("macAddress", Band.ADDRESS).commit();
        // The band's own copy of today matches the stored record, 4321 steps in quarter 40.
        band.steps.put(LocalDate.now(), new int[96]);
        band.steps.get(LocalDate.now())[40] = 4321;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        // Waits up to 200 × 100 ms = 20 s for the app to send 0x09, which puts the band in
        // real-time mode.
        for (int t = 0; t < 200 && band.commands(0x09).isEmpty(); t++) {
            Phone.pass(100);
        }
        assertTrue("connected, synced, real-time mode", band.isConnected() && !band.commands(0x09).isEmpty());
        // Gives the band's first live packet, sent 5 ms after 0x09, time to arrive.
        Phone.pass(100);

        SharingActivity sharing = openSharing(main);
        assertEquals(4321, MyApplication.sharedStep);
        // Adds 1000 steps to the current quarter; in real-time mode the band sends new totals at
        // once.
        band.walk(1000);
        Phone.pass(50);
        assertEquals(5321, MyApplication.sharedStep);
        // 5321 × 7 / 100 = 372 tens of metres; 372 / 100 = 3.72 km.
        assertEquals("km: the band is metric", Band.distance(5321) / 100f, MyApplication.sharedDistance, 0.01f);
        // With the default goal of 10000: 5321 × 100 / 10000 = 53 percent, rounded down by integer
        // division.
        assertEquals(5321 * 100 / band.goal, MyApplication.sharedGoal);
        // 5321 × 4 = 21284 hundredths, 212.84 kcal.
        assertEquals("kcal, kept x100 by the band", Band.calories(5321) / 100f, MyApplication.sharedCalories, 0.1f);
        assertEquals("Shared successfully", share(sharing, R.id.sharing_facebook));
    }
}
