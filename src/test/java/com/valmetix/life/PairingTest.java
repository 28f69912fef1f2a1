/*
 * Pairs a Band from the host package through the guide screen and through Settings, and checks
 * that a band that drops is reconnected. Each pairing test follows the same path. A tap picks a
 * heart or a normal band, answer feeds a reply into the system permission request, chooseBand
 * drives the DeviceListActivity the app opened and hands its result back, and connectAndSync
 * checks the saved address, the connection, the sync overlay and the days stored in SaveDataBase.
 * setUp fills the band with step and sleep quarters whose placement after the sync is checked
 * there. Time moves only through Phone.pass.
 */
package com.valmetix.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.valmetix.life.activity.DeviceListActivity;
import com.valmetix.life.activity.GuideActivity;
import com.valmetix.life.activity.MainActivity;
import com.valmetix.life.activity.SettingActivity;
import com.valmetix.life.entiy.Pedometer;
import com.valmetix.life.fragment.PairingFragment;
import com.valmetix.life.host.Band;
import com.valmetix.life.host.HostRunner;
import com.valmetix.life.host.Phone;
import com.valmetix.life.myapplication.MyApplication;
import com.valmetix.life.tool.SaveDataBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;

/** Pairing a band from the guide and from Settings, and the reconnect of a band that drops. */
@RunWith(HostRunner.class)
public class PairingTest {
    /**
     * Extras that carry the permission names in the system permission request and the grant
     * results in its reply.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private final LocalDate today = LocalDate.now();
    private Band band;

    @Before
    public void setUp() throws Exception {
        Fresh.statics();
        Phone.allowBluetooth();
        band = new Band("blestep-HR01", true);
        // Each day has 96 quarter-hour slots, so slots 40 and 41 are 10:00 and 10:15.
        int[] walk = new int[96];
        walk[40] = 300;
        walk[41] = 1200; // over 255 in one quarter
        band.steps.put(today.minusDays(1), walk);
        band.steps.put(today.minusDays(3), new int[96]);
        // These 42 steps in slot 70 are that day's only steps, so its stored total must also be
        // 42.
        band.steps.get(today.minusDays(3))[70] = 42;
        int[] night = new int[96];
        night[10] = 6; // 02:30, belongs to the night that began the day before
        // Stored under yesterday on the band, this value turns up after the sync 48 slots later in
        // the day before, at slot 58.
        band.sleep.put(today.minusDays(1), night);
    }

    /** Answers the app's permission request as the user does in the system dialog. */
    private void answer(Activity host, boolean grant, boolean rationale) {
        IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // The test fails here when the host started no request, as happens when the permissions
        // were already granted.
        assertNotNull("permissions asked", request);
        String[] names = request.intent.getStringArrayExtra(NAMES);
        assertTrue(Arrays.asList(names).contains("android.permission.ACCESS_FINE_LOCATION"));
        int[] results = new int[names.length];
        // Robolectric reads grant state from the application shadow, so a grant is recorded there
        // as well as in the result array.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(Phone.app()).grantPermissions(names);
        }
        // The rationale flag decides which dialog follows a refusal: true after a first refusal,
        // false once the user refused for good.
        for (String name : names) {
            shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(name, rationale);
        }
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
    }

    /**
     * The device list the app opened: a bonded band is listed at once (a "Connected" row with its
     * name and address, which the scan's RSSI does not refresh), a new one shows up in the scan; the user picks it.
     */
    private void chooseBand(Activity host, boolean bonded) {
        IntentForResult list = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), list.intent.getComponent().getClassName());
        DeviceListActivity devices = Phone.open(DeviceListActivity.class, list.intent);
        ListView rows = devices.findViewById(R.id.new_devices);
        // Before any advertisement a bonded band already fills one row, while the list for an
        // unbonded band is empty.
        assertEquals(bonded ? 1 : 0, rows.getChildCount());
        // Advertising adds the new band, or leaves the bonded row as the only row.
        band.advertise();
        Phone.pass(50);
        assertEquals(1, rows.getChildCount());
        // A bonded row shows Connected with the name and address; an unbonded one shows the scan's
        // RSSI of -58 instead.
        assertTrue(Phone.texts(devices).toString(), Phone.texts(devices).containsAll(bonded
                ? Arrays.asList(devices.getString(R.string.connected), "blestep-HR01", Band.ADDRESS)
                : Arrays.asList("blestep-HR01", Band.ADDRESS, "Rssi = -58")));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(devices.isFinishing());
        // Delivers the list's result code and intent to the host, as the system would when the
        // list closes.
        shadowOf(host).receiveResult(list.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
    }

    /** Saved, connected, synced under the overlay until the screen closes; the days reach the database. */
    private void connectAndSync(Activity host) {
        assertEquals(Band.ADDRESS, host.getSharedPreferences("jstyle_ad269", Context.MODE_PRIVATE)
                .getString("macAddress", ""));
        assertTrue("bound toast", ShadowToast.showedToast(host.getString(R.string.set_BingingSuccess)));
        View overlay = host.findViewById(R.id.ll_con_pb);
        // The overlay is still hidden before any time passes.
        assertFalse("no overlay before", overlay.isShown());
        Phone.pass(100);
        assertTrue("connected", band.isConnected());
        assertTrue("connected toast", ShadowToast.showedToast(host.getString(R.string.already_connected)));
        boolean overlaySeen = false;
        // Allows up to 60000 simulated ms in 10 ms steps until the host finishes; overlaySeen
        // records whether the overlay was up at any step.
        for (int t = 0; t < 60000 && !host.isFinishing(); t += 10) {
            Phone.pass(10);
            overlaySeen |= overlay.isShown();
        }
        assertTrue("progress overlay while syncing", overlaySeen);
        assertTrue("sync ended", host.isFinishing());
        assertFalse("overlay hidden", overlay.isShown());
        // one sync, 29 days back to today: each day lands on its day (sleep before noon on the
        // night before) with the band's day total
        Pedometer walked = day(today.minusDays(1));
        assertEquals(300, walked.step[40]);
        assertEquals(1200, walked.step[41]);
        assertEquals(band.total(today.minusDays(1)), walked.steps);
        Pedometer night = day(today.minusDays(2));
        // The single slept quarter yields a sleep time of 15.
        assertEquals(6, night.slept[58]);
        assertEquals("sleep time", 15, night.sleepTime);
        assertEquals(42, day(today.minusDays(3)).step[70]);
        assertEquals(42, day(today.minusDays(3)).steps);
        // Byte 1 of each 0x43 command holds a day offset; each offset from 0 to 29 must appear
        // exactly once, and 30 never.
        for (int d = 0; d <= 29; d++) {
            assertEquals("each day asked once", 1, count(d));
        }
        assertTrue("29 days back", asked(29));
        assertFalse("30 days back", asked(30));
    }

    private Pedometer day(LocalDate d) {
        Pedometer p = SaveDataBase.getPeodeterInfo(Phone.app(), d.getYear(), d.getMonthValue(), d.getDayOfMonth());
        assertNotNull(d + " stored", p);
        return p;
    }

    private int count(int offset) {
        int n = 0;
        // c[1] is a signed byte, which matches offsets up to 30 without masking.
        for (byte[] c : band.commands(0x43)) {
            n += c[1] == offset ? 1 : 0;
        }
        return n;
    }

    private boolean asked(int offset) {
        for (byte[] c : band.commands(0x43)) {
            if (c[1] == offset) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pairHeartBandFromGuide() throws Exception {
        // Installed with false, the band is not bonded, so the device list starts empty and finds
        // it through the scan.
        band.install(false);
        GuideActivity guide = Phone.open(GuideActivity.class, new Intent());
        guide.findViewById(R.id.select_heart_btn).performClick();
        // Granting at the first request leads straight to the device list.
        answer(guide, true, false);
        assertTrue("the heart band chosen", GuideActivity.isHeart);
        chooseBand(guide, false);
        connectAndSync(guide);
        // The heart choice is stored as heart_boolean true.
        assertTrue(Phone.app().getSharedPreferences("HEART_NOMAL", Context.MODE_PRIVATE).getBoolean("heart_boolean", false));
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pairNormalBandFromGuideWithPermissionsAlreadyGiven() throws Exception {
        // With permissions given in advance no request is started, so the next result activity is
        // the device list itself.
        shadowOf(Phone.app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        band.install();
        GuideActivity guide = Phone.open(GuideActivity.class, new Intent());
        guide.findViewById(R.id.select_normal_btn).performClick();
        assertFalse("the normal band chosen", GuideActivity.isHeart);
        chooseBand(guide, true);
        connectAndSync(guide);
        assertFalse(Phone.app().getSharedPreferences("HEART_NOMAL", Context.MODE_PRIVATE).getBoolean("heart_boolean", true));
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionsExplainThenSendToSettings() throws Exception {
        band.install();
        GuideActivity guide = Phone.open(GuideActivity.class, new Intent());
        guide.findViewById(R.id.select_heart_btn).performClick();
        // Refused with a rationale: the app explains in a permission-required dialog that names
        // Gps.
        answer(guide, false, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(guide.getString(R.string.permission_requierd), shadowOf(dialog).getTitle().toString());
        assertEquals(String.format(guide.getString(R.string.permisson_neverask), "Gps"), shadowOf(dialog).getMessage().toString());
        // The positive button asks for the permissions again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pass(10);
        answer(guide, false, false); // asked again, refused for good
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(guide.getString(R.string.Enable_Access_title), shadowOf(dialog).getTitle().toString());
        assertEquals(guide.getString(R.string.access_content), shadowOf(dialog).getMessage().toString());
        // On the second dialog the positive button opens the app's system details page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pass(10);
        Intent settings = shadowOf(guide).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + guide.getPackageName(), settings.getData().toString());
        assertFalse(band.isConnected());
    }

    @Test
    public void pairFromSettings() throws Exception {
        band.install(false);
        SettingActivity settings = Phone.open(SettingActivity.class, new Intent());
        settings.findViewById(R.id.setting_pairing_id).performClick();
        // Lets the pairing fragment attach before its button is looked up.
        Phone.pass(10);
        settings.findViewById(R.id.select_normal_btn).performClick();
        answer(settings, true, false);
        assertFalse("the normal band chosen", PairingFragment.isHeart);
        chooseBand(settings, false);
        connectAndSync(settings);
    }

    @Test
    public void droppedBandIsReconnectedAfterThreeSeconds() throws Exception {
        band.install();
        // The stored address makes MainActivity connect on start without any pairing.
        Phone.app().getSharedPreferences("jstyle_ad269", Context.MODE_PRIVATE).edit()
                .putString("macAddress", Band.ADDRESS).commit();
        Phone.open(MainActivity.class, new Intent());
        Phone.pass(200);
        assertTrue(band.isConnected());
        // isSync shows the first sync began within 200 ms of connecting.
        assertTrue("the first sync is under way", MyApplication.isSync);
        band.drop();
        Phone.pass(50);
        assertEquals("device disconnected", ShadowToast.getTextOfLatestToast());
        // At 2850 ms after the drop the band is still disconnected; by 3150 ms it has reconnected.
        Phone.pass(2800);
        assertFalse(band.isConnected());
        // Clearing the recorded commands makes count(0) below see only the sync that follows the
        // reconnect.
        band.received.clear();
        Phone.pass(300);
        assertTrue("reconnected", band.isConnected());
        // Allows up to 30000 ms until a 0x43 command has arrived and isSync is false again.
        for (int t = 0; t < 30000 && (band.commands(0x43).isEmpty() || MyApplication.isSync); t += 10) {
            Phone.pass(10);
        }
        assertTrue("the sync starts again", count(0) == 1 && !MyApplication.isSync);
    }
}
