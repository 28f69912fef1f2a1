/*
 * Robolectric tests that check MainActivity's Activity tab against a simulated Band, with
 * simulated time moved forward by Phone.pass. The static synced() helper, which AlarmTest reuses,
 * stores step quarters on the band and saves its address in prefs. It then opens MainActivity and
 * waits until the band has received the real-time command 0x09, which the tests treat as the end
 * of the sync. The tests read the tab's text views, step through days with the day buttons, feed
 * live steps through band.walk, switch the band to imperial units and follow the reconnect button
 * through its timeout and success paths.
 */
package com.valmetix.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmetix.life.activity.MainActivity;
import com.valmetix.life.calendar.CalendarUtil;
import com.valmetix.life.host.Band;
import com.valmetix.life.host.Phone;
import com.valmetix.life.view.HomeDiagram;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.valmetix.life.host.HostRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** The Activity tab after the sync, its days, real-time mode, units and the reconnect button. */
@RunWith(HostRunner.class)
public class ActivityTabTest {
    private Band band;

    @Before
    public void setUp() throws Exception {
        Fresh.statics();
        Phone.allowBluetooth();
        band = new Band("blestep-01", false);
    }

    /** A band paired before, holding today's and yesterday's steps; MainActivity connects and syncs. */
    static MainActivity synced(Band band) {
        band.install();
        // A day holds 96 quarters of 15 minutes; quarter 40 starts at 10:00 and 41 at 10:15, so
        // today totals 300 + 1200 = 1500 steps over two active quarters.
        int[] today = new int[96];
        today[40] = 300;
        today[41] = 1200;
        band.steps.put(LocalDate.now(), today);
        int[] yesterday = new int[96];
        // Quarter 50 starts at 12:30; yesterday's 500 steps sit in this single quarter.
        yesterday[50] = 500;
        band.steps.put(LocalDate.now().minusDays(1), yesterday);
        // With the band's address saved, MainActivity treats the band as paired before and
        // connects to it without a manual pairing step.
        Phone.app().getSharedPreferences("jstyle_ad269", Context.MODE_PRIVATE).edit()
                .putString("macAddress", Band.ADDRESS).commit();
        MainActivity main = Phone.open(MainActivity.class, new Intent());
        // Polls at most 100 times 100 ms, so about 10 s of simulated time, and stops as soon as
        // the band has seen 0x09; the assert below fails if the sync never got that far.
        for (int t = 0; t < 100 && band.commands(0x09).isEmpty(); t++) {
            Phone.pass(100); // the sync ends with the switch to real-time mode (0x09)
        }
        assertFalse("sync finished", band.commands(0x09).isEmpty());
        // Gives the main thread 100 ms more to handle the band's answers before any test reads the
        // screen.
        Phone.pass(100);
        return main;
    }

    /**
     * Reads a TextView's text by id; it throws if the id is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        // performClick returns true only when a click listener ran, so a button without a listener
        // fails the test here and not later.
        assertTrue(a.findViewById(id).performClick());
        Phone.pass(50);
    }

    /**
     * The chart container must hold exactly one child and that child must be a HomeDiagram, so a
     * second diagram added on top of the first also fails.
     */
    private static boolean diagramShown(Activity a) {
        ViewGroup chart = a.findViewById(R.id.activity_char_view);
        return chart.getChildCount() == 1 && chart.getChildAt(0) instanceof HomeDiagram;
    }

    @Test
    public void syncedDayBackForwardAndLiveSteps() throws Exception {
        MainActivity main = synced(band);
        String today = CalendarUtil.getNowTimeShow("MM-d-yyyy");
        assertEquals(today, text(main, R.id.month_day_year_tv));
        assertEquals("1500", text(main, R.id.activity_page_text1));
        assertEquals("60.0", text(main, R.id.activity_page_text2)); // 6000 kcal x100
        assertEquals("1.05", text(main, R.id.activity_page_text3)); // 105 tens of metres, metric band
        // Two active quarters, 40 and 41, at 15 minutes each give 00:30.
        assertEquals("00:30", text(main, R.id.activity_page_text4));
        // 1500 / 10000 × 100 = 15.
        assertEquals("15", text(main, R.id.activity_number)); // of the band's 10000-step goal
        assertTrue(diagramShown(main));
        // The progress bar is hidden once the sync has finished.
        assertEquals(View.GONE, main.findViewById(R.id.activity_con_pb).getVisibility());

        // a day back: yesterday from the database
        click(main, R.id.reduce_btn);
        // The expected label comes from the app's own CalendarUtil with the same pattern, so only
        // the date is compared, not the formatting code.
        assertEquals(CalendarUtil.getFormatDateTime(CalendarUtil.getDateBeforeOrAfter(1), "MM-d-yyyy"),
                text(main, R.id.month_day_year_tv));
        assertEquals("500", text(main, R.id.activity_page_text1));
        assertEquals("20", text(main, R.id.activity_page_text2)); // "#.#" from the database, "##0.0" live
        assertEquals("0.35", text(main, R.id.activity_page_text3));
        // One active quarter gives 00:15, and 500 / 10000 × 100 = 5 on the next line.
        assertEquals("00:15", text(main, R.id.activity_page_text4));
        assertEquals("5", text(main, R.id.activity_number));
        assertTrue(diagramShown(main));
        // live totals are for today only: walking while yesterday is shown changes nothing
        band.walk(100);
        Phone.pass(50);
        assertEquals("500", text(main, R.id.activity_page_text1));

        // forward to today (from the database), then forward again on today asks real-time mode
        click(main, R.id.add_btn);
        assertEquals(today, text(main, R.id.month_day_year_tv));
        assertEquals("1500", text(main, R.id.activity_page_text1));
        // Taking the count before the second tap lets the check below see exactly one new 0x09
        // request.
        int asked = band.commands(0x09).size();
        click(main, R.id.add_btn);
        assertEquals(today, text(main, R.id.month_day_year_tv));
        assertEquals(asked + 1, band.commands(0x09).size());
        // 1600 is the stored 1500 plus the 100 steps walked while yesterday was shown: the first
        // live total covers them, even though the screen ignored them then.
        assertEquals("1600", text(main, R.id.activity_page_text1));
        band.walk(400);
        Phone.pass(50);
        // The 400 steps walked here add to 1600, giving 2000.
        assertEquals("2000", text(main, R.id.activity_page_text1));
        assertEquals("80.0", text(main, R.id.activity_page_text2));
        // Scaling today's 1500 steps (60.0 and 1.05) to 2000 gives 80.0 and 1.4; the trailing zero
        // is dropped from the distance.
        assertEquals("1.4", text(main, R.id.activity_page_text3));
        assertEquals("20", text(main, R.id.activity_number));
    }

    @Test
    public void recreatedMainScreenShowsOneTab() throws Exception {
        band.install();
        // Built with a Robolectric controller instead of Phone.open so that recreate() is
        // available.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        Phone.pass(50);
        main.recreate();
        Phone.pass(50);
        ViewGroup frame = main.get().findViewById(R.id.contentframe);
        int shown = 0;
        // Counts visible children instead of checking one view, so two tabs left visible after
        // recreation fail as well.
        for (int i = 0; i < frame.getChildCount(); i++) {
            shown += frame.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals("the Activity tab alone", 1, shown);
    }

    @Test
    public void imperialBandShowsMiles() throws Exception {
        // Set before synced so that the band is imperial for the whole sync; 1.05 km ÷ 1.609 ≈
        // 0.65 mi and 0.35 km ≈ 0.22 mi.
        band.imperial = true;
        MainActivity main = synced(band);
        assertEquals("0.65", text(main, R.id.activity_page_text3)); // 1.05 km
        click(main, R.id.reduce_btn);
        assertEquals("0.22", text(main, R.id.activity_page_text3)); // 0.35 km
    }

    @Test
    public void reconnectButton() throws Exception {
        // never paired: the app knows no band address
        band.install();
        MainActivity main = Phone.open(MainActivity.class, new Intent());
        click(main, R.id.activity_bluetooth_iv);
        // The never-paired case shows this toast at once and starts no connection.
        assertEquals(main.getString(R.string.home_page_blutooth_dialog), ShadowToast.getTextOfLatestToast());

        // paired before, band out of range: the wait ends after 15 s with a toast
        main.getSharedPreferences("bluetooth_info", Context.MODE_PRIVATE).edit()
                .putString("bluetooth_device", "C0:4B:13:27:9A:77").commit();
        // The stored address is not Band.ADDRESS, so no simulated band answers it.
        click(main, R.id.activity_bluetooth_iv);
        // The button stays unclickable while the connection attempt runs.
        assertFalse(main.findViewById(R.id.activity_bluetooth_iv).isClickable());
        Phone.pass(14000);
        // After 14 s the newest toast is still the one from the first tap, so no timeout has fired
        // yet.
        assertEquals(main.getString(R.string.home_page_blutooth_dialog), ShadowToast.getTextOfLatestToast());
        Phone.pass(1100);
        // At 15.1 s the timeout toast is shown, which places the timeout between 14 s and 15.1 s
        // of simulated time.
        assertEquals("Bluetooth connected abnormally", ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.activity_bluetooth_iv).isClickable());

        // the band in range: connected, no timeout toast, and the sync runs
        main.getSharedPreferences("bluetooth_info", Context.MODE_PRIVATE).edit()
                .putString("bluetooth_device", Band.ADDRESS).commit();
        click(main, R.id.activity_bluetooth_iv);
        Phone.pass(3000);
        assertTrue(band.isConnected());
        // A 0x43 request shows that the sync began after the connection.
        assertFalse(band.commands(0x43).isEmpty());
        // 3 s plus 13 s is 16 s, which is past the 15 s timeout, so a timeout that had wrongly
        // stayed armed would have shown its toast by now.
        Phone.pass(13000);
        assertFalse("Bluetooth connected abnormally".equals(ShadowToast.getTextOfLatestToast()));
    }
}
