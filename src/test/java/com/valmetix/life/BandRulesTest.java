/*
 * Calls the app's sync code directly and checks the rules it rests on. Hand-built 16-byte packets
 * go through ResolveData.DecodeRecvData, and the stored rows are read back with SaveDataBase. A
 * replacement WristBandDevice.mActivityHandler captures the bundles the decoder posts to the main
 * thread. A GuideActivity sync is run with different last-sync dates to check the oldest day the
 * band is asked for. A final test drives SaveDataBase's per-day rows through saved, synced and
 * edited states.
 */
package com.valmetix.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valmetix.life.activity.GuideActivity;
import com.valmetix.life.calendar.CalendarUtil;
import com.valmetix.life.entiy.Pedometer;
import com.valmetix.life.host.Band;
import com.valmetix.life.host.HostRunner;
import com.valmetix.life.host.Phone;
import com.valmetix.life.myapplication.MyApplication;
import com.valmetix.life.tool.ResolveData;
import com.valmetix.life.tool.SaveDataBase;
import com.valmetix.life.tool.WristBandDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The rules the band sync rests on: packet checks, record parsing, the day count, the stored rows. */
@RunWith(HostRunner.class)
public class BandRulesTest {
    /**
     * Read once for each test instance, so every date a test builds counts from the same day.
     */
    private final LocalDate today = LocalDate.now();
    private Band band;

    @Before
    public void setUp() throws Exception {
        Fresh.statics();
        Phone.allowBluetooth();
        band = new Band("blestep-01", false);
        band.install();
    }

    /**
     * Fills the bytes in order and leaves the rest at zero, with byte 15 holding their byte-wise
     * sum, wrapped as a byte; for example packet(0x09, 0, 0x01, 0x2C) gets 9 + 1 + 44 = 0x36. It
     * takes at most 15 bytes, because a sixteenth would overwrite the sum.
     */
    private static byte[] packet(int... bytes) {
        byte[] p = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            p[i] = (byte) bytes[i];
            p[15] += p[i];
        }
        return p;
    }

    /**
     * Packs 0..99 into BCD: 24 becomes 2 × 16 + 4 = 0x24.
     */
    private static int bcd(int n) {
        return (n / 10) * 16 + n % 10;
    }

    /** A 0x43 quarter record of day d: steps, or sleep motion when sleep is true. */
    private static byte[] record(LocalDate d, int index, boolean sleep, int value) {
        int y = bcd(d.getYear() % 100), m = bcd(d.getMonthValue()), dd = bcd(d.getDayOfMonth());
        return sleep ? packet(0x43, 0xf0, y, m, dd, index, 1, value, value, value, value, value, value, value, value)
                : packet(0x43, 0xf0, y, m, dd, index, 0, 0, 0, value & 0xff, value >> 8);
    }

    /**
     * Returns null when no row is stored for that day.
     */
    private static Pedometer row(LocalDate d) {
        return SaveDataBase.getPeodeterInfo(Phone.app(), d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    @Test
    public void recordsAreCheckedAndLandOnTheirDay() {
        // Both statics are set before any packet is decoded.
        MyApplication.saveDataTimes = 3;
        MyApplication.list = CalendarUtil.getDatelist(3);
        LocalDate d = today.minusDays(2);
        byte[] steps = record(d, 40, false, 0x1234);
        byte[] corrupt = steps.clone();
        // Raising the checksum by one is enough for the packet to be rejected.
        corrupt[15]++;
        ResolveData.DecodeRecvData(corrupt, Phone.app());
        ResolveData.DecodeRecvData(packet(0x43, 0xff), Phone.app()); // a day without records
        assertNull("a packet with a wrong checksum changes nothing", row(d));
        ResolveData.DecodeRecvData(steps, Phone.app());
        // 0x1234 steps (4660) in quarter 40 prove that byte 10 is read as the high byte.
        assertEquals("high byte of a quarter over 255 steps", 0x1234, row(d).step[40]);
        ResolveData.DecodeRecvData(record(d, 41, false, 200), Phone.app());
        // The record for quarter 41 adds to the same day's row and leaves quarter 40 as it was.
        assertEquals(0x1234, row(d).step[40]);
        assertEquals(200, row(d).step[41]);

        ResolveData.DecodeRecvData(record(d, 10, true, 9), Phone.app()); // 02:30: the night before
        ResolveData.DecodeRecvData(record(d, 11, true, 0), Phone.app()); // asleep without motion
        ResolveData.DecodeRecvData(record(d, 60, true, 4), Phone.app()); // 15:00: this day's night
        Pedometer before = row(d.minusDays(1));
        // Sleep slots are shifted 48 quarters (12 hours): quarter 10 of d lands in slot 58 of the
        // day before, while quarter 60 lands in slot 12 of d itself.
        assertEquals(9, before.slept[58]);
        // A sleep quarter without motion is stored as -1.
        assertEquals(-1, before.slept[59]);
        // sleepTime counts only quarter 10; quarter 11 had no motion and adds nothing.
        assertEquals("only quarters with motion count", 15, before.sleepTime);
        ResolveData.DecodeRecvData(record(d, 10, true, 9), Phone.app()); // synced again later
        assertEquals("a quarter counts once", 15, row(d.minusDays(1)).sleepTime);
        assertEquals(4, row(d).slept[12]);
        // Sleep records leave the step quarters of the same row as they were.
        assertEquals(200, row(d).step[41]);
    }

    @Test
    public void eachAnswerKeepsItsOwnValues() {
        final List<Bundle> got = new ArrayList<>();
        // The handler runs on the main looper, so it receives nothing until Phone.pass lets the
        // looper run.
        WristBandDevice.mActivityHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.getData());
            }
        };
        // two live totals arrive before the main thread takes the first
        ResolveData.DecodeRecvData(packet(0x09, 0, 0x01, 0x2C), Phone.app());
        ResolveData.DecodeRecvData(packet(0x09, 0, 0x01, 0x90), Phone.app());
        // user info: one number in bytes 6..11
        ResolveData.DecodeRecvData(packet(0x42, 1, 2, 3, 4, 5, 0, 0, 0x80, 0, 0x01, 0), Phone.app());
        Phone.pass(10);
        // 0x012C is 300 and 0x0190 is 400; each message must carry its own bundle, or both would
        // show the later total.
        assertEquals("300", got.get(0).getStringArrayList("HOME_TIMES").get(0));
        assertEquals("400", got.get(1).getStringArrayList("HOME_TIMES").get(0));
        // Bytes 8 to 11, 0x80 0x00 0x01 0x00, read big-endian make 0x80000100, which is
        // 2147483904; it is compared as a long, so the high bit must not turn the value negative.
        assertEquals(String.valueOf(0x80000100L), got.get(2).getStringArray("GET_USER_INFO")[5]);
    }

    @Test
    public void syncAsksForTheDaysSinceTheLastOneAtMost29() throws Exception {
        Context app = Phone.app();
        app.getSharedPreferences("bluetooth_info", Context.MODE_PRIVATE).edit()
                .putString("bluetooth_device", Band.ADDRESS).commit(); // the same band as before
        GuideActivity guide = Phone.open(GuideActivity.class, new Intent());
        int[][] cases = {{5, 5}, {40, 29}, {0, 0}}; // days since the last sync -> oldest day asked
        for (int[] c : cases) {
            // Each round stores the last sync date as today minus the first value of its case, in
            // ISO form.
            app.getSharedPreferences("DateTime", Context.MODE_PRIVATE).edit()
                    .putString("user_time", today.minusDays(c[0]).toString()).commit();
            // Cleared so that requests from earlier rounds do not count toward this round's oldest
            // day.
            band.received.clear();
            if (!band.isConnected()) {
                // The first round has no connection yet, so it connects to the band's address
                // itself.
                WristBandDevice.getInstance(guide).connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Band.ADDRESS), false);
            } else { // what the band's goal answer sets off
                app.sendBroadcast(new Intent("com.youhong.ACTION_DATA_CONNECT_SYNC"));
            }
            // Waits up to 30 s of simulated time, in 10 ms steps, until GuideActivity starts its
            // next screen, which the test takes as the end of the sync.
            for (int t = 0; t < 30000 && shadowOf(guide).getNextStartedActivity() == null; t += 10) {
                Phone.pass(10);
            }
            Phone.pass(500);
            List<byte[]> asked = band.commands(0x43);
            int oldest = -1;
            // Byte 1 of each 0x43 request is how many days back it reaches, so the largest value
            // is the oldest day asked; it stays -1 if nothing was asked.
            for (byte[] a : asked) {
                oldest = Math.max(oldest, a[1]);
            }
            assertEquals(c[0] + " days since", c[1], oldest);
            // Every round moves the last sync date to today.
            assertEquals(today.toString(), app.getSharedPreferences("DateTime", Context.MODE_PRIVATE)
                    .getString("user_time", ""));
        }
    }

    @Test
    public void oneRowPerDayWithItsGiftRunnersState() {
        Context app = Phone.app();
        Pedometer p = new Pedometer();
        p.year = 2024;
        p.month = 3;
        p.day = 5;
        p.steps = 800;
        p.step = new int[96];
        p.step[7] = 800;
        SaveDataBase.savePedometerInfo(app, p);
        // The "date" key holds the newest saved day, so the default value is not returned once a
        // row exists.
        assertEquals("2024-03-05", SaveDataBase.getSaveDate(app, "date", "2015-01-01"));
        Pedometer stored = SaveDataBase.getPeodeterInfo(app, 2024, 3, 5);
        assertEquals(800, stored.steps);
        assertEquals(800, stored.step[7]);
        // slept was never set on p, yet the stored row reads back with zeros in it.
        assertEquals(0, stored.slept[7]);
        assertNull(SaveDataBase.getPeodeterInfo(app, 2024, 3, 6));
        // With the false flag the list holds rows that have never been marked synced.
        assertEquals(1, SaveDataBase.getNewPedometers(app, false).size());

        stored.steps = 900;
        SaveDataBase.updatePedometerInfo(app, stored);
        assertEquals(1, SaveDataBase.getNewPedometers(app, false).size()); // still one row, never sent
        assertEquals(0, SaveDataBase.getNewPedometers(app, true).size());
        // Marks the row synced by its database id, which takes it out of the never-sent list.
        SaveDataBase.setPedometerSynced(app, stored.idInDatabase);
        assertEquals(0, SaveDataBase.getNewPedometers(app, false).size());
        SaveDataBase.updatePedometerInfo(app, stored); // same steps: nothing to resend
        assertEquals(0, SaveDataBase.getNewPedometers(app, true).size());
        stored.steps = 1000;
        SaveDataBase.updatePedometerInfo(app, stored);
        // Changed steps on a synced row put it on the edited list, under the same database id, so
        // the update did not insert a new row.
        List<Pedometer> edited = SaveDataBase.getNewPedometers(app, true);
        assertEquals(1, edited.size());
        assertEquals(1000, edited.get(0).steps);
        assertEquals(stored.idInDatabase, edited.get(0).idInDatabase);

        Pedometer older = new Pedometer();
        older.year = 2024;
        older.month = 2;
        older.day = 28;
        SaveDataBase.savePedometerInfo(app, older);
        // Saving an earlier day leaves the newest date in place.
        assertEquals("an older day keeps the newest date", "2024-03-05", SaveDataBase.getSaveDate(app, "date", "x"));
        List<Pedometer> fresh = SaveDataBase.getNewPedometers(app, false);
        assertEquals(1, fresh.size());
        // The only unsent row is the new February day, because the March row is marked synced.
        assertEquals(28, fresh.get(0).day);
        assertNotNull(SaveDataBase.getPeodeterInfo(app, 2024, 3, 5));
    }
}
