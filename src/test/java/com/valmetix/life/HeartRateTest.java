/*
 * Exercises the heart-rate tab against a Band from the host package, plus the EcgNative library on
 * its own. Tests pair the band and, when asked, store its address so MainActivity connects on
 * start. They also set the heart-band flag in preferences and open the fifth tab. Band records
 * every command the app writes, and tests filter them by command code to check what was asked and
 * how often. Phone.pass advances time so streamed ECG samples and record answers arrive, and the
 * last test feeds EcgNative a generated trace to pin down its block size and rate.
 */
package com.valmetix.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.valmetix.life.activity.GuideActivity;
import com.valmetix.life.activity.MainActivity;
import com.valmetix.life.fragment.HeartRateFragment;
import com.valmetix.life.host.Band;
import com.valmetix.life.host.Phone;
import com.valmetix.life.myapplication.MyApplication;
import com.valmetix.life.tool.EcgNative;
import com.valmetix.life.view.CharPastHeartRate;
import com.valmetix.life.view.HearView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.valmetix.life.host.HostRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The heart-rate tab (live ECG, past readings, refusals) and the ECG library's rules. */
@RunWith(HostRunner.class)
public class HeartRateTest {
    private Band band;
    private MainActivity main;
    private View page;

    @Before
    public void setUp() throws Exception {
        Fresh.statics();
        Phone.allowBluetooth();
    }

    /** A paired band (heart band or not), the main screen connected to it, the fifth tab open. */
    private void openTab(boolean heartBand, boolean connected) throws Exception {
        band = new Band("blestep-HR01", heartBand);
        band.install();
        if (connected) {
            // The address stored under macAddress is what the main screen connects to on start;
            // without it the band stays disconnected, as the check below expects.
            Phone.app().getSharedPreferences("jstyle_ad269", Context.MODE_PRIVATE).edit()
                    .putString("macAddress", Band.ADDRESS).commit();
        }
        // The refusal test sets heart_boolean to false, and then both buttons show the unsupported
        // dialog.
        Phone.app().getSharedPreferences("HEART_NOMAL", Context.MODE_PRIVATE).edit()
                .putBoolean("heart_boolean", heartBand).commit();
        main = Phone.open(MainActivity.class, new Intent());
        // Three seconds for the connection to settle before its state is checked.
        Phone.pass(3000);
        assertEquals(connected, band.isConnected());
        main.findViewById(R.id.five_tag_id).performClick();
        Phone.pass(100);
        page = fragment().getView();
        assertTrue(page.isShown());
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private HeartRateFragment fragment() {
        return (HeartRateFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentframe);
    }

    @Test
    public void liveEcgFollowsTheBandsHeartRate() throws Exception {
        openTab(true, true);
        // ecgRate sets the beats per minute of the band's stream; changing it mid-test moves the
        // shown rate.
        band.ecgRate = 60;
        long began = System.currentTimeMillis();
        page.findViewById(R.id.heart_rate_btn).performClick();
        Phone.pass(200);
        // Starting sends exactly one 0x99 command and relabels the button Stop.
        assertEquals(1, band.commands(0x99).size());
        assertEquals("Stop", text(R.id.heart_rate_btn));
        Phone.pass(15000);
        HearView wave = (HearView) page.findViewById(R.id.heart_one_view);
        assertTrue(wave.isShown());
        // A span of more than 10 units between the lowest and highest points rules out a flat
        // trace.
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (float y : wave.y) {
            lo = Math.min(lo, y);
            hi = Math.max(hi, y);
        }
        assertTrue("the waveform has R peaks: " + lo + ".." + hi, hi - lo > 10);
        // The measured rate may differ from the band's by up to 2 bpm.
        assertEquals(60, fragment().mHeartRate, 2);
        assertEquals("60", text(R.id.heart_one_tv));

        band.ecgRate = 100;
        Phone.pass(12000);
        assertEquals(100, fragment().mHeartRate, 2);
        assertEquals("100", text(R.id.heart_one_tv));
        // The three readouts hold the latest rates newest first: after 60 then 100, one and two
        // show 100 and three still shows 60, and the average lies strictly between.
        assertEquals("100", text(R.id.heart_two_tv));
        assertEquals("60", text(R.id.heart_three_tv));
        int avg = Integer.parseInt(text(R.id.heart_rate_avgss));
        assertTrue("average " + avg, avg > 60 && avg < 100);

        page.findViewById(R.id.heart_rate_btn).performClick();
        long ended = System.currentTimeMillis();
        Phone.pass(200);
        assertEquals(1, band.commands(0x98).size());
        assertEquals("Start", text(R.id.heart_rate_btn));
        // the measuring time in minutes and seconds, from the wall clock (Phone.pass lets a few real seconds go by)
        String[] shown = text(R.id.heart_time_tv).split(":");
        // The "mm:ss" text is turned into seconds, for example "00:27" gives 27, which must be at
        // least 1 and no more than the wall time between start and stop.
        long seconds = Integer.parseInt(shown[0]) * 60 + Integer.parseInt(shown[1]);
        assertTrue(text(R.id.heart_time_tv), seconds >= 1 && seconds <= (ended - began) / 1000);
        band.ecgRate = 80;
        Phone.pass(3000);
        // After stop no samples arrive, so raising ecgRate to 80 leaves 100 on screen.
        assertEquals("the band stopped streaming", "100", text(R.id.heart_one_tv));
        Phone.photograph(main, "HeartRateLive");
    }

    @Test
    public void pastReadingsNewestFirst() throws Exception {
        openTab(true, true);
        // the band keeps its records oldest first
        band.heartRecords.add(new int[]{24, 3, 5, 8, 30, 0, 62});
        band.heartRecords.add(new int[]{24, 3, 5, 12, 15, 0, 75});
        band.heartRecords.add(new int[]{24, 3, 6, 9, 0, 0, 88});
        page.findViewById(R.id.heart_past_btn).performClick();
        Phone.pass(5000);
        List<byte[]> asked = band.commands(0x96);
        // The history button asks for 100 records, numbered 1 to 100 in byte 1 of each 0x96
        // command, although the band holds only three.
        assertEquals(100, asked.size());
        for (int i = 0; i < 100; i++) {
            assertEquals(i + 1, asked.get(i)[1] & 0xff);
        }
        // Both lists are reversed from the band's order, newest reading first.
        assertEquals(Arrays.asList("09:00Mar06,24", "12:15Mar05,24", "08:30Mar05,24"), MyApplication.heartPastHeart);
        assertEquals(Arrays.asList(88, 75, 62), MyApplication.heartNumber);
        assertTrue(page.findViewById(R.id.lllll).isShown());
        ViewGroup frame = page.findViewById(R.id.heart_contentframe);
        // The past chart sits inside a horizontal scroll view placed in the tab's frame.
        assertTrue(((HorizontalScrollView) frame.getChildAt(0)).getChildAt(0) instanceof CharPastHeartRate);
        Phone.pass(6000);
        assertFalse("the progress overlay closes", ShadowDialog.getLatestDialog().isShowing());
        Phone.photograph(main, "HeartRatePast");

        // Once the band drops, the history button only shows a toast.
        band.drop();
        page.findViewById(R.id.heart_past_btn).performClick();
        assertEquals("The band is not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void normalBandOrNoBandIsRefused() throws Exception {
        openTab(false, true);
        page.findViewById(R.id.heart_rate_btn).performClick();
        assertEquals("This band does not support heart rate measurement.", alert());
        page.findViewById(R.id.heart_past_btn).performClick();
        assertEquals("This band does not support heart rate measurement.", alert());
        // With addE3 set, the history refusal uses its own message.
        GuideActivity.addE3 = true;
        page.findViewById(R.id.heart_past_btn).performClick();
        assertEquals("The added band does not support heart rate history.", alert());
        Phone.pass(500);
        // While refused, neither a start command nor a history command left the app.
        assertTrue(band.commands(0x99).isEmpty() && band.commands(0x96).isEmpty());
        assertEquals("Start", text(R.id.heart_rate_btn));

        band.drop();
        page.findViewById(R.id.heart_rate_btn).performClick();
        assertEquals("The band is not connected", ShadowToast.getTextOfLatestToast());
        assertTrue(band.commands(0x99).isEmpty());
    }

    /** The message of the dialog on screen, which its OK button closes. */
    private static String alert() {
        // Fails unless the latest alert is on screen; its negative button must close it, so the
        // next refusal opens a fresh dialog.
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        String msg = shadowOf(d).getMessage().toString();
        d.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Phone.pass(50);
        assertFalse(d.isShowing());
        return msg;
    }

    @Test
    public void ecgLibraryBlocksAndRate() throws Exception {
        // Class.forName runs MainActivity's static initialization before the first EcgNative call.
        Class.forName("com.valmetix.life.activity.MainActivity");
        // rate[0] carries the rate that EcgProcessData reads.
        short[] block = new short[501], rate = new short[2];
        for (int bpm : new int[]{60, 100}) {
            EcgNative.EcgIni(50);
            int blocks = 0;
            // Each call adds one sample; over 5000 samples, processing returns 1 only on samples
            // 500, 1000 and so on, which gives 10 blocks.
            for (int n = 0; n < 5000; n++) {
                EcgNative.EcgInserData(wave(n, bpm));
                int ready = EcgNative.EcgProcessData(block, rate);
                assertEquals("a block every 500 samples, at " + n, (n + 1) % 500 == 0 ? 1 : 0, ready);
                blocks += ready;
            }
            assertEquals(10, blocks);
            // The rate read from the trace must be within 1 bpm of the rate it was built with.
            assertEquals(bpm, rate[0], 1);
        }
        // EcgIni starts again: the samples before it count for nothing, the rate is unknown
        EcgNative.EcgIni(50);
        for (int n = 0; n < 300; n++) {
            EcgNative.EcgInserData(wave(n, 60));
        }
        // This second EcgIni discards the 300 samples inserted after the first one: 499 flat
        // samples yield no block, and the 500th yields one with a rate of 0.
        EcgNative.EcgIni(50);
        for (int n = 0; n < 499; n++) {
            EcgNative.EcgInserData((short) 110);
            assertEquals(0, EcgNative.EcgProcessData(block, rate));
        }
        EcgNative.EcgInserData((short) 110);
        assertEquals(1, EcgNative.EcgProcessData(block, rate));
        assertEquals("a flat line has no heart rate", 0, rate[0]);
    }

    /** An ECG-like trace at 250 Hz: baseline 110, a narrow R peak once a beat. */
    private static short wave(int n, int bpm) {
        // The period in samples is 60 × 250 / bpm, so 250 at 60 bpm and 150 at 100 bpm; t is
        // shifted so each peak falls a third of the way into its period.
        double period = 60.0 * 250 / bpm, t = n % period - period / 3;
        // A narrow 100-unit peak over baseline 110, plus a broader 15-unit bump 0.3 period later;
        // at 60 bpm, sample 83 gives t ≈ -0.33 and a value of about 208.
        return (short) Math.round(110 + 100 * Math.exp(-t * t / 6) + 15 * Math.exp(-Math.pow(t - 0.3 * period, 2) / 150));
    }
}
