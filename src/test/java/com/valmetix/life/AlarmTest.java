/*
 * Tests that the activity reminder and the five clock alarms reach the simulated band as the
 * expected command bytes and survive a rebuild of their screens. Each test starts from
 * ActivityTabTest.synced, so the band is connected and synced, and then taps the tab that holds
 * the alarm rows. The reminder screen is opened from that tab. AlarmColorActivity is built
 * directly with a Robolectric controller, and each EditClockActivity is built by hand from the
 * intent it was asked to start. The edit's result is then passed back with receiveResult.
 * Persistence is checked by destroying a screen and building a new one that must show the same
 * values.
 */
package com.valmetix.life;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valmetix.life.activity.AlarmActivityActivity;
import com.valmetix.life.activity.AlarmColorActivity;
import com.valmetix.life.activity.EditClockActivity;
import com.valmetix.life.activity.MainActivity;
import com.valmetix.life.host.Band;
import com.valmetix.life.host.Phone;
import com.valmetix.life.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.valmetix.life.host.HostRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The activity reminder (0x25) and the five clock alarms (0x23) reach the band and stay in prefs. */
@RunWith(HostRunner.class)
public class AlarmTest {
    /**
     * The three arrays are indexed by alarm slot 0 to 4 in the same order: the row that opens the
     * editor, the on/off toggle and the time label.
     */
    private static final int[] LINES = {R.id.normal_line1, R.id.normal_line2, R.id.normal_line3, R.id.normal_line4, R.id.normal_line5};
    private static final int[] TOGGLES = {R.id.toggleBtn_one, R.id.toggleBtn_two, R.id.toggleBtn_three, R.id.toggleBtn_four, R.id.toggleBtn_five};
    private static final int[] TIMES = {R.id.parameter_clock_oneTime_txt, R.id.parameter_clock_twoTime_txt,
            R.id.parameter_clock_threeTime_txt, R.id.parameter_clock_fourTime_txt, R.id.parameter_clock_fiveTime_txt};
    private Band band;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Fresh.statics();
        Phone.allowBluetooth();
        band = new Band("blestep-01", false);
        main = ActivityTabTest.synced(band);
        // Switches MainActivity to the tab that holds the alarm rows, which openFromAlarmTab
        // clicks.
        main.findViewById(R.id.myinfo_tag_id).performClick();
        Phone.pass(100);
    }

    /**
     * Taps a row on that tab and returns the activity that Phone.follow gives back; the callers
     * check its class or its views.
     */
    private Activity openFromAlarmTab(int row) throws Exception {
        main.findViewById(row).performClick();
        return Phone.follow();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The first child of the screen's title bar is its back button.
     */
    private static void back(Activity a, int titleId) {
        ((ViewGroup) a.findViewById(titleId)).getChildAt(0).performClick();
        Phone.pass(50);
    }

    /** Turns the reminder's wheel dialog to hh:mm for the start or end button. */
    private static void pick(Activity a, int button, int hour, int minute) {
        a.findViewById(button).performClick();
        // The wheel dialog must be the newest dialog and must be showing, or the test fails before
        // any wheel is turned.
        Dialog wheel = ShadowDialog.getLatestDialog();
        assertTrue(wheel.isShowing());
        ((WheelView) wheel.findViewById(R.id.activity_hour)).setCurrentItem(hour);
        ((WheelView) wheel.findViewById(R.id.activity_minute)).setCurrentItem(minute);
        wheel.findViewById(R.id.wheel_activity_done).performClick();
    }

    @Test
    public void activityReminder() throws Exception {
        Activity reminder = openFromAlarmTab(R.id.alarm_page_activity);
        assertEquals(AlarmActivityActivity.class, reminder.getClass());
        // both times still 00:00: saved, but nothing sent
        reminder.findViewById(R.id.alarm_activity_save).performClick();
        Phone.pass(50);
        assertEquals(null, band.reminder);
        pick(reminder, R.id.alarm_activity_start_btn, 9, 30);
        pick(reminder, R.id.alarm_activity_end_btn, 17, 45);
        assertEquals("09:30", text(reminder, R.id.alarm_activity_start_btn));
        assertEquals("17:45", text(reminder, R.id.alarm_activity_end_btn));
        for (String wrong : new String[]{"", "300"}) { // no number, or more than a byte holds
            ((EditText) reminder.findViewById(R.id.alarm_activity_interval_et)).setText(wrong);
            reminder.findViewById(R.id.alarm_activity_save).performClick();
            Phone.pass(50);
            assertEquals(null, band.reminder);
            assertEquals(reminder.getString(R.string.set_intervalValue), ShadowToast.getTextOfLatestToast());
        }
        ((EditText) reminder.findViewById(R.id.alarm_activity_interval_et)).setText("45");
        reminder.findViewById(R.id.alarm_activity_save).performClick();
        Phone.pass(50);
        // Times go out in BCD, so 09:30 becomes 0x09 0x30 and 17:45 becomes 0x17 0x45, while the
        // interval 45 is a plain byte; only the first 7 bytes are compared.
        assertArrayEquals(new byte[]{0x25, 0x09, 0x30, 0x17, 0x45, (byte) 0xff, 45},
                Arrays.copyOf(band.reminder, 7));
        assertEquals(reminder.getString(R.string.set_remindSuccess), ShadowToast.getTextOfLatestToast());
        back(reminder, R.id.alarm_activity_toptitle);
        // The back button must finish the screen.
        assertTrue(reminder.isFinishing());

        // A fresh screen shows the saved start, end and interval, so the values were stored and
        // not only held by the closed screen.
        Activity again = openFromAlarmTab(R.id.alarm_page_activity);
        assertEquals("09:30", text(again, R.id.alarm_activity_start_btn));
        assertEquals("17:45", text(again, R.id.alarm_activity_end_btn));
        assertEquals("45", text(again, R.id.alarm_activity_interval_et));
    }

    @Test
    public void fiveClockAlarms() throws Exception {
        ActivityController<AlarmColorActivity> clocks = Robolectric.buildActivity(AlarmColorActivity.class, new Intent()).setup();
        AlarmColorActivity screen = clocks.get();
        for (int slot = 0; slot < 5; slot++) {
            // edit: time 06+slot : 15, Monday and Friday (each a tap), save, back
            screen.findViewById(LINES[slot]).performClick();
            // Robolectric only records the request to start EditClockActivity, so the test builds
            // that activity from the recorded intent and later passes its result back with
            // receiveResult.
            Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(EditClockActivity.class.getName(), asked.getComponent().getClassName());
            EditClockActivity edit = Robolectric.buildActivity(EditClockActivity.class, asked).setup().get();
            ((WheelView) edit.findViewById(R.id.edit_clock_hour)).setCurrentItem(6 + slot);
            ((WheelView) edit.findViewById(R.id.edit_clock_minute)).setCurrentItem(15);
            // Only slot 0 taps the days; slots 1 to 4 save without any day taps and still send
            // Monday and Friday.
            if (slot == 0) { // the weekdays are kept for the next edit
                edit.findViewById(R.id.edit_text2).performClick();
                edit.findViewById(R.id.edit_text6).performClick();
            }
            edit.findViewById(R.id.edit_clock_save).performClick();
            edit.findViewById(R.id.edit_clock_back_ib).performClick();
            assertTrue(edit.isFinishing());
            // Hands the editor's result code and intent to the alarm screen the way the system
            // would on return.
            shadowOf(screen).receiveResult(asked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
            assertEquals(String.format("%02d:15", 6 + slot), text(screen, TIMES[slot]));

            ((ToggleButton) screen.findViewById(TOGGLES[slot])).performClick();
            Phone.pass(50);
            byte[] alarm = band.alarms.get(slot);
            // The bytes are 0x23, the slot, 1 for on, then BCD hour and minute, then seven day
            // flags from Sunday to Saturday; parseInt of the decimal hour read as hex gives BCD,
            // so slot 4's hour 10 becomes 0x10. Here Monday and Friday are 1.
            assertArrayEquals(new byte[]{0x23, (byte) slot, 1, (byte) Integer.parseInt(String.valueOf(6 + slot), 16), 0x15, 0, 1, 0, 0, 0, 1, 0},
                    Arrays.copyOf(alarm, 12));
            assertEquals(screen.getString(R.string.set_clockSuccess), ShadowToast.getTextOfLatestToast());
        }
        assertEquals("Mon, Fri", text(screen, R.id.parameter_clock_oneWeeks_txt));
        ((ToggleButton) screen.findViewById(TOGGLES[2])).performClick(); // alarm three off
        Phone.pass(50);
        // Byte 2 is the on flag, which is now 0 for alarm three.
        assertEquals(0, band.alarms.get(2)[2]);

        back(screen, R.id.parameter_title);
        // The screen is fully destroyed, so the new one below has to read everything back from
        // storage.
        clocks.pause().stop().destroy();
        AlarmColorActivity again = Robolectric.buildActivity(AlarmColorActivity.class, new Intent()).setup().get();
        for (int slot = 0; slot < 5; slot++) {
            assertEquals(String.format("%02d:15", 6 + slot), text(again, TIMES[slot]));
            // Only slot 2, which was turned off above, comes back unchecked.
            assertEquals(slot != 2, ((ToggleButton) again.findViewById(TOGGLES[slot])).isChecked());
        }
        // The days tapped for slot 0 are shown for slot five as well, because each slot kept the
        // previous slot's days.
        assertEquals("Mon, Fri", text(again, R.id.parameter_clock_fiveWeeks_txt));
    }

    @Test
    public void alarmScreenOpenedBeforeTheBandConnects() throws Exception {
        // Drops the connection before the screen exists, so the screen opens without a band.
        band.drop();
        Phone.pass(50);
        ActivityController<AlarmColorActivity> clocks = Robolectric.buildActivity(AlarmColorActivity.class, new Intent()).setup();
        AlarmColorActivity screen = clocks.get();
        assertEquals(screen.getString(R.string.bluetooth_connectionfail), ShadowToast.getTextOfLatestToast());
        // The test expects the band to be connected again within 3.5 s of simulated time, with no
        // further action.
        Phone.pass(3500);
        assertTrue("reconnected", band.isConnected());
        // alarm two, no days saved yet: every day is shown, and every day is sent
        assertEquals("Sun, Mon, Tue, Wed, Thu, Fri, Sat", text(screen, R.id.parameter_clock_twoWeeks_txt));
        ((ToggleButton) screen.findViewById(TOGGLES[1])).performClick();
        Phone.pass(50);
        // An alarm that was never edited is sent with hour 0, minute 0 and all seven day flags set
        // to 1.
        assertArrayEquals(new byte[]{0x23, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1}, Arrays.copyOf(band.alarms.get(1), 12));

        // a new time, then the system back key: the time is kept
        screen.findViewById(LINES[1]).performClick();
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        EditClockActivity edit = Robolectric.buildActivity(EditClockActivity.class, asked).setup().get();
        ((WheelView) edit.findViewById(R.id.edit_clock_hour)).setCurrentItem(7);
        ((WheelView) edit.findViewById(R.id.edit_clock_minute)).setCurrentItem(0);
        edit.findViewById(R.id.edit_clock_save).performClick();
        edit.findViewById(R.id.edit_clock_back_ib).performClick();
        shadowOf(screen).receiveResult(asked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The system back key is used here instead of the title bar's button; the new 07:00 time
        // must still be stored.
        screen.onBackPressed();
        clocks.pause().stop().destroy();
        AlarmColorActivity again = Robolectric.buildActivity(AlarmColorActivity.class, new Intent()).setup().get();
        assertEquals("07:00", text(again, TIMES[1]));
    }
}
