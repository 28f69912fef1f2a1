/*
 * Drives SettingActivity against a Band object and checks, through the commands the band records,
 * that each setting is sent only while a band is connected. The helpers type into fields, click
 * buttons and answer the latest alert dialog, and each click lets time pass so the band's delayed
 * answers and the toasts they cause arrive before anything is asserted. setUp records which clock
 * threads are already alive, so the first test can check that its own screen's clock thread ends
 * with the screen. The second test installs the band without connecting it and expects refusals,
 * no dialog and no command received.
 */
package com.valmetix.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valmetix.life.activity.SettingActivity;
import com.valmetix.life.host.Band;
import com.valmetix.life.host.Phone;
import com.valmetix.life.myapplication.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.valmetix.life.host.HostRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Set;

/** Settings' goal, time, units, device name and factory reset reach the band, or say there is none. */
@RunWith(HostRunner.class)
public class SettingsTest {
    /**
     * A new band for each test, so received commands and the goal never carry over between tests.
     */
    private Band band;
    /**
     * Set by each test before any helper runs, because every helper looks views up on it.
     */
    private SettingActivity settings;

    @Before
    public void setUp() throws Exception {
        Fresh.statics();
        Phone.allowBluetooth();
        // false makes it a band without heart rate, so a 0x99 command never starts an ECG stream.
        band = new Band("blestep-01", false);
        before = AccountTest.liveThreads(CLOCK); // other tests' screens may run on
    }

    /**
     * The thread class clockThreads counts; if the fragment's thread had another class name, no
     * thread would match and the last check would find zero whatever happens.
     */
    private static final String CLOCK = "com.valmetix.life.fragment.SettingEquiFragment$TimeThread";
    /**
     * The snapshot taken in setUp, which clockThreads subtracts so only threads started by this
     * test are counted.
     */
    private Set<Thread> before;

    /**
     * Sets the text directly, with no key events; the button handlers read the field when clicked.
     */
    private void type(int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    /**
     * performClick returns false when the view has no click listener, so the assert fails on a
     * button that does nothing; the 100 ms pass is well over the band's 5 ms answer latency.
     */
    private void click(int id) {
        assertTrue(settings.findViewById(id).performClick());
        Phone.pass(100);
    }

    /**
     * Only the latest toast is returned, so after a click that shows none it still gives the
     * earlier message; noBandSaysSo resets between checks for this reason.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Fails when no dialog has been shown; button is one of the DialogInterface.BUTTON_ constants.
     */
    private void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(button).performClick();
        Phone.pass(100);
    }

    @Test
    public void connectedBandTakesEachSetting() throws Exception {
        ActivityTabTest.synced(band);
        // setup() takes the activity through create, start and resume; the controller is kept so
        // the screen can be destroyed at the end.
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup();
        settings = screen.get();

        // goal: steps, distance (km on a metric band, kept x100), calories
        type(R.id.setting_input_steps, "8000");
        click(R.id.steps_goal_btn);
        // The band reads bytes 2 to 4 of command 0x0B as one big-endian number: 8000 is 0x00 0x1F
        // 0x40.
        assertEquals(8000, band.goal);
        assertEquals(settings.getString(R.string.setting_tko_target), toast());
        type(R.id.setting_input_distance, "5");
        click(R.id.distance_goal_btn);
        // 5 km is sent as 500, in hundredths; the band keeps a single goal for all three types, so
        // each check sees only the goal just set.
        assertEquals(500, band.goal);
        type(R.id.setting_input_calories, "2500");
        click(R.id.calories_goal_btn);
        assertEquals(2500, band.goal);
        // Exactly three goal commands, in the order steps, distance, calories.
        assertEquals(3, band.commands(0x0B).size());
        for (int type = 0; type < 3; type++) { // byte 1 says steps, distance or calories
            assertEquals(type, band.commands(0x0B).get(type)[1]);
        }
        type(R.id.setting_input_steps, "9000");
        click(R.id.setting_goal_id); // the goal tab again: one goal page, keeping what was typed
        // One child means tapping the tab again did not stack a second page on the first.
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.setting_contentframe)).getChildCount());
        assertEquals("9000", ((EditText) settings.findViewById(R.id.setting_input_steps)).getText().toString());

        // equipment: EU/ASIA runs a 24-hour clock; the time button sets the band's clock and units
        click(R.id.setting_equi_id);
        Spinner units = settings.findViewById(R.id.settings_spinner);
        // Index 1 is the EU/ASIA choice; the wait of over a second comes before the time field is
        // read in its new format.
        units.setSelection(1);
        Phone.pass(1200);
        assertTrue(!MyApplication.USA);
        String clock = ((TextView) settings.findViewById(R.id.setting_time)).getText().toString();
        // 24-hour shape: HH:mm:ss then MM-dd-yyyy, with no AM/PM marker.
        assertTrue(clock, clock.matches("\\d\\d:\\d\\d:\\d\\d \\d\\d-\\d\\d-\\d{4}"));
        // Cleared so the check below proves this click set the clock; the band decodes it from the
        // BCD bytes of command 0x01.
        band.clock = null;
        click(R.id.setting_time_btn);
        // BCD carries whole seconds only, so a small tolerance is allowed against the test's own
        // clock.
        assertTrue(Math.abs(Duration.between(band.clock, LocalDateTime.now()).getSeconds()) < 5);
        assertEquals(settings.getString(R.string.set_timeSuccess), toast());
        // The time button also sends the hour format (0x37, 1 for 24-hour) and the units (0x0F, 0
        // for metric).
        assertEquals(1, band.commands(0x37).get(0)[1]);
        assertEquals(0, band.commands(0x0F).get(0)[1]);
        units.setSelection(0);
        Phone.pass(1200);
        assertTrue(MyApplication.USA);
        clock = ((TextView) settings.findViewById(R.id.setting_time)).getText().toString();
        // 12-hour shape with an AM/PM marker, in either case and with optional dots, since the
        // marker differs between locales.
        assertTrue(clock, clock.matches("\\d\\d:\\d\\d:\\d\\d [AaPp]\\.?[Mm]\\.? \\d\\d-\\d\\d-\\d{4}"));
        click(R.id.setting_time_btn);
        // Index 1 is the second press: 12-hour (0) and imperial (1) now.
        assertEquals(0, band.commands(0x37).get(1)[1]);
        assertEquals(1, band.commands(0x0F).get(1)[1]);

        // device name: empty and over 14 characters refused, else sent after the dialog
        type(R.id.setings_device_et, "");
        click(R.id.settings_device_btn);
        assertEquals(settings.getString(R.string.set_IDValue), toast());
        // Fifteen characters, one over the 14 allowed.
        type(R.id.setings_device_et, "ABCDEFGHIJKLMNO");
        click(R.id.settings_device_btn);
        assertEquals(settings.getString(R.string.set_IDValue), toast());
        // Neither refused name produced a 0x3D command.
        assertTrue(band.commands(0x3D).isEmpty());
        type(R.id.setings_device_et, "Anna's band");
        click(R.id.settings_device_btn);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The band rebuilds the name from bytes 1 to 14 up to the first zero, one char per byte,
        // so only single-byte text comes back unchanged.
        assertEquals("Anna's band", band.deviceName);
        assertEquals("Set Device Name Successfully!", toast());
        type(R.id.setings_device_et, "\u624b\u73af 2"); // two characters that count twice
        click(R.id.settings_device_btn);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The second name is accepted as well; only the count of name commands is checked, not
        // their bytes.
        assertEquals(2, band.commands(0x3D).size());

        // factory reset, only after the dialog's yes
        click(R.id.setting_reset_btn);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling sends nothing.
        assertTrue(band.commands(0x12).isEmpty());
        click(R.id.setting_reset_btn);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, band.commands(0x12).size());
        // On 0x12 the band clears its step, sleep and heart records, alarms and reminder; empty
        // steps show the reset was acted on.
        assertTrue(band.steps.isEmpty());

        // the running clock stops with the screen
        screen.pause().stop().destroy();
        // Polls for up to five seconds, since the thread may not end at the moment the activity is
        // destroyed.
        long end = System.currentTimeMillis() + 5000;
        while (clockThreads() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(0, clockThreads());
    }

    /**
     * Counts live threads of the clock class that were not already running when setUp ran.
     */
    private int clockThreads() {
        Set<Thread> started = AccountTest.liveThreads(CLOCK);
        started.removeAll(before);
        return started.size();
    }

    @Test
    public void noBandSaysSo() throws Exception {
        // Installed but not connected: no command is expected to reach it.
        band.install();
        settings = Phone.open(SettingActivity.class, new Intent());
        String none = settings.getString(R.string.bluetooth_connectionfail);
        click(R.id.steps_goal_btn);
        assertEquals(none, toast());
        // Reset so that the check after the next click cannot read the toast from this one.
        ShadowToast.reset();
        click(R.id.calories_goal_btn);
        assertEquals(none, toast());
        // The time button is on the equipment page; the reset follows the tab switch so that any
        // toast from switching is not read below.
        click(R.id.setting_equi_id);
        ShadowToast.reset();
        click(R.id.setting_time_btn);
        assertEquals(none, toast());
        type(R.id.setings_device_et, "Band");
        click(R.id.settings_device_btn);
        // The device-name click is not checked on its own; the dialog check below shows it opened
        // no dialog either.
        click(R.id.setting_reset_btn);
        // The reset button refuses with its own message, not the connection failure used above.
        assertEquals(settings.getString(R.string.home_page_blutooth_dialog), toast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // No command of any kind reached the band.
        assertTrue(band.received.isEmpty());
    }
}
