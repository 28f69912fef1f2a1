/*
 * Gives the band sleep records for two calendar days so that one night runs across midnight, opens
 * the Sleep tab once the band is synced, and steps through dates with the back and forward buttons
 * while comparing the total, deep, light and awake times. The night is expected on the day its
 * evening falls on, so today shows zeros. It also checks that one sleep chart is drawn and that
 * the forward button stops at today.
 */
package com.valmetix.life;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.valmetix.life.activity.MainActivity;
import com.valmetix.life.calendar.CalendarUtil;
import com.valmetix.life.host.Band;
import com.valmetix.life.host.Phone;
import com.valmetix.life.view.CharSleepView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.valmetix.life.host.HostRunner;

import java.time.LocalDate;

/** Last night's sleep, synced from the band, on the Sleep tab; back and forward through days. */
@RunWith(HostRunner.class)
public class SleepTabTest {
    private Band band;

    @Before
    public void setUp() throws Exception {
        Fresh.statics();
        Phone.allowBluetooth();
        band = new Band("blestep-01", false);
        // last night: 22:00-23:00 light (4 quarters), 23:00-03:00 deep (16), 03:00-03:30 awake (2), 03:30-06:00 light (10)
        int[] evening = new int[96];
        // Quarter 88 starts at 22:00 (88 × 15 = 1320 minutes), so quarters 88 to 91 are 22:00 to
        // 23:00.
        for (int q = 88; q < 92; q++) evening[q] = 40;
        for (int q = 92; q < 96; q++) evening[q] = 3;
        band.sleep.put(LocalDate.now().minusDays(1), evening);
        int[] morning = new int[96];
        for (int q = 0; q < 12; q++) morning[q] = 3;
        // -1 is not zero, so the band still sends these quarters as sleep records, with their
        // motion bytes clamped to 0.
        morning[12] = morning[13] = -1;
        // Quarters 14 to 23 run from 03:30 to 06:00.
        for (int q = 14; q < 24; q++) morning[q] = 25;
        band.sleep.put(LocalDate.now(), morning);
    }

    /**
     * The Sleep tab's page; text and click look views up on it, so it must be set first.
     */
    private View page;

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The order matches the expected arrays: total, deep, light, awake.
     */
    private String[] times() {
        return new String[]{text(R.id.sleep_total_time), text(R.id.sleep_deep_time),
                text(R.id.sleep_light_time), text(R.id.sleep_awake_time)};
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        Phone.pass(50);
    }

    @Test
    public void lastNightBackAndForward() throws Exception {
        MainActivity main = ActivityTabTest.synced(band);
        main.findViewById(R.id.message_tag_id).performClick();
        Phone.pass(100);
        // The chart's parent is taken as the page, so the date label and buttons are found on that
        // tab alone.
        page = (View) main.findViewById(R.id.sleep_char_rl).getParent(); // the Sleep tab's page
        String today = CalendarUtil.getNowTimeShow("MM-d-yyyy");
        String yesterday = CalendarUtil.getFormatDateTime(CalendarUtil.getDateBeforeOrAfter(1), "MM-d-yyyy");
        assertEquals(today, text(R.id.month_day_year_tv));
        // today's row: tonight has not begun
        assertArrayEquals(new String[]{"00:00", "00:00", "00:00", "00:00"}, times());

        // a day back: the night that began yesterday evening
        click(R.id.sleep_reduce_btn);
        // Deep 16 quarters = 4:00, light 4 + 10 = 14 quarters = 3:30, awake 2 = 0:30; the total
        // 7:30 is deep plus light, with awake time left out.
        assertArrayEquals(new String[]{"07:30", "04:00", "03:30", "00:30"}, times());
        assertEquals(yesterday, text(R.id.month_day_year_tv));
        ViewGroup chart = page.findViewById(R.id.sleep_char_rl);
        // A single child, a CharSleepView: the chart is not stacked when the day changes.
        assertEquals(1, chart.getChildCount());
        assertEquals(CharSleepView.class, chart.getChildAt(0).getClass());

        // two days back: nothing recorded; forward again to the night, and never past today
        click(R.id.sleep_reduce_btn);
        assertArrayEquals(new String[]{"00:00", "00:00", "00:00", "00:00"}, times());
        click(R.id.sleep_add_btn);
        assertArrayEquals(new String[]{"07:30", "04:00", "03:30", "00:30"}, times());
        assertEquals(yesterday, text(R.id.month_day_year_tv));
        // From yesterday, the first click reaches today and the second must not go past it.
        click(R.id.sleep_add_btn);
        click(R.id.sleep_add_btn);
        assertEquals(today, text(R.id.month_day_year_tv));
        assertArrayEquals(new String[]{"00:00", "00:00", "00:00", "00:00"}, times());
    }
}
