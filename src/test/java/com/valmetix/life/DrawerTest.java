/*
 * Drives MainActivity without a band through its drawer menu and its back-key exit. The drawer is
 * found by its "LEFT" tag on the window's decor view. openFromDrawer opens the drawer with the
 * Activity tab's start button, taps an item and checks the class of the next started activity
 * before taking it with Phone.follow. The tests cover the drawer's texts and default photo, the
 * user name saved by Person info, month paging over stored days in Progress, the Help and Settings
 * screens, and the two-press back exit. Each test starts from Fresh.statics() and a MainActivity
 * set up fresh.
 */
package com.valmetix.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetix.life.activity.HelpActivity;
import com.valmetix.life.activity.MainActivity;
import com.valmetix.life.activity.PersonInfoActivity;
import com.valmetix.life.activity.ProgressActivity;
import com.valmetix.life.activity.SettingActivity;
import com.valmetix.life.entiy.Pedometer;
import com.valmetix.life.host.Phone;
import com.valmetix.life.tool.SaveDataBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.valmetix.life.host.HostRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The drawer menu's screens and leaving the app with back, from MainActivity without a band. */
@RunWith(HostRunner.class)
public class DrawerTest {
    /**
     * The controller is kept so that tests can move MainActivity through pause, stop, restart and
     * resume while another screen is on top.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Fresh.statics();
        Phone.allowBluetooth();
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = main.get();
        Phone.pass(50);
    }

    private View drawer() {
        // Searches the whole window, so the drawer is found wherever it sits in the view tree.
        return activity.getWindow().getDecorView().findViewWithTag("LEFT");
    }

    /** The start button in the Activity tab's title opens the drawer; an item there starts its screen. */
    private Activity openFromDrawer(int item, Class<?> expected) throws Exception {
        activity.findViewById(R.id.activity_page_start_btn).performClick();
        assertTrue(drawer().isShown());
        activity.findViewById(item).performClick();
        // peek does not take the intent off the queue, so it is still there for Phone.follow on
        // the next line.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Phone.follow();
    }

    @Test
    public void startButtonOpensDrawerWithNameAndPhoto() {
        assertFalse("drawer starts closed", drawer().isShown());
        activity.findViewById(R.id.activity_page_start_btn).performClick();
        assertTrue(drawer().isShown());
        List<String> texts = Phone.texts(activity);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("User", "Progress", "Sharing", "Settings", "Help")));
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.menu_imageButton)).getDrawable()).getBitmap();
        Bitmap demo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.demo);
        // sameAs compares the bitmaps' size, configuration and pixels.
        assertTrue("the default photo", shown.sameAs(demo));
    }

    @Test
    public void personInfoRenamesUserInDrawer() throws Exception {
        Activity person = openFromDrawer(R.id.menu_title_rl, PersonInfoActivity.class);
        // MainActivity is paused and stopped as it would be behind Person info; restart and resume
        // below are where it has to pick up the new name.
        main.pause().stop();
        ((EditText) person.findViewById(R.id.person_name_et)).setText("  Ada Lovelace ");
        person.findViewById(R.id.person_save_btn).performClick();
        assertTrue(person.isFinishing());
        main.restart().resume();
        assertEquals("Ada Lovelace", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());

        // the name is there when Person info opens again; back leaves it unchanged; an emptied name is "User" again
        person = Phone.open(PersonInfoActivity.class, new Intent());
        EditText name = person.findViewById(R.id.person_name_et);
        assertEquals("Ada Lovelace", name.getText().toString());
        name.setText("Bob");
        // Leaving with back discards "Bob", and the stored name stays "Ada Lovelace".
        person.findViewById(R.id.person_back).performClick();
        assertTrue(person.isFinishing());
        assertEquals("Ada Lovelace", activity.getSharedPreferences("USERS_INFO", Context.MODE_PRIVATE).getString("user_name", ""));
        person = Phone.open(PersonInfoActivity.class, new Intent());
        ((EditText) person.findViewById(R.id.person_name_et)).setText("   ");
        person.findViewById(R.id.person_save_btn).performClick();
        main.pause().stop().restart().resume();
        assertEquals("User", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
    }

    private static void store(LocalDate d, int steps, int goal) {
        Pedometer p = new Pedometer();
        p.year = d.getYear();
        p.month = d.getMonthValue();
        p.day = d.getDayOfMonth();
        p.steps = steps;
        p.dailyGoal = goal;
        p.step = new int[96];
        p.slept = new int[96];
        // Each stored day carries empty 96-quarter step and sleep arrays alongside its total and
        // goal.
        SaveDataBase.savePedometerInfo(Phone.app(), p);
    }

    private static List<String> rows(Activity progress) {
        ListView list = progress.findViewById(R.id.progress_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(list.getAdapter().getItem(i).toString());
        }
        return out;
    }

    @Test
    public void progressShowsStoredDaysMonthByMonth() throws Exception {
        // first is the 1st of this month and last is the last day of the month before; the fourth
        // day, first − 1 month − 1 day, falls one month earlier still (for a 15 March it is 31
        // January).
        LocalDate today = LocalDate.now(), first = today.withDayOfMonth(1), last = first.minusDays(1);
        store(today, 8123, 81);
        // When today is the 1st, both dates are the same day, so only one row is stored for it.
        if (!first.equals(today)) {
            store(first, 12000, 120);
        }
        store(last, 4500, 45);
        store(first.minusMonths(1).minusDays(1), 999, 9);
        DateTimeFormatter month = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH);
        // Rows read date, steps and goal percent with two spaces between them, for example
        // "2024-03-05  8123  81%".
        String day = "%04d-%02d-%02d  %d  %d%%";

        Activity progress = openFromDrawer(R.id.menu_progress, ProgressActivity.class);
        TextView title = progress.findViewById(R.id.progress_month_tv);
        assertEquals(month.format(today), title.getText().toString());
        List<String> rows = rows(progress);
        assertTrue(rows.toString(), rows.contains(String.format(Locale.US, day, today.getYear(), today.getMonthValue(), today.getDayOfMonth(), 8123, 81)));
        assertEquals(first.equals(today) ? 1 : 2, rows.size());
        if (!first.equals(today)) {
            // The 1st comes before today, so the rows are in date order.
            assertTrue("days in order", rows.get(0).contains("  12000  120%"));
        }

        progress.findViewById(R.id.progress_prev_btn).performClick();
        assertEquals(month.format(last), title.getText().toString());
        // The previous month lists only its last day; the day one month earlier still does not
        // leak in.
        assertEquals(java.util.Collections.singletonList(String.format(Locale.US, day, last.getYear(), last.getMonthValue(), last.getDayOfMonth(), 4500, 45)), rows(progress));

        progress.findViewById(R.id.progress_next_btn).performClick();
        // The first tap returns to this month and the second moves to next month, where nothing is
        // stored.
        progress.findViewById(R.id.progress_next_btn).performClick();
        assertEquals(month.format(today.plusMonths(1)), title.getText().toString());
        assertEquals(0, rows(progress).size());
        assertTrue(Phone.texts(progress).contains("No data stored for this month"));

        progress.findViewById(R.id.progress_back).performClick();
        assertTrue(progress.isFinishing());
    }

    @Test
    public void helpShowsTextAndBack() throws Exception {
        Activity help = openFromDrawer(R.id.menu_help, HelpActivity.class);
        assertTrue(Phone.texts(help).contains(help.getString(R.string.help_text)));
        help.findViewById(R.id.help_back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void settingsOpensSettingActivity() throws Exception {
        Activity settings = openFromDrawer(R.id.menu_settings, SettingActivity.class);
        assertNotNull(settings);
        assertFalse(settings.isFinishing());
    }

    private void back() {
        // Sends a full press, key down and then key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backOnceWarnsTwiceExits() throws Exception {
        back();
        // The first press only warns: the activity keeps running and nothing is started.
        assertEquals(activity.getString(R.string.finish_system), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a second press after the 2 s window only warns again (the app reads the wall clock, so real time passes)
        Thread.sleep(2100);
        // Clearing the toasts means the assert below sees a new warning and not the first one.
        ShadowToast.reset();
        back();
        assertEquals(activity.getString(R.string.finish_system), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Simulated time only; the wall clock hardly moves, so the next press falls inside the 2 s
        // window.
        Phone.pass(500);
        back();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertNotNull(home);
        // The exit starts the home screen with ACTION_MAIN and CATEGORY_HOME and finishes
        // MainActivity.
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }
}
