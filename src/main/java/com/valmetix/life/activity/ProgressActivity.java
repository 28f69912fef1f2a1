/*
 * Shows one calendar month as a label plus a list with one line per day that has a stored row: the
 * date, the steps and the goal %. The prev and next buttons shift the shared month Calendar by one
 * month and rebuild the whole list. Days without a row are left out, so a month with no data shows
 * the empty view.
 */
package com.valmetix.life.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetix.life.R;
import com.valmetix.life.entiy.Pedometer;
import com.valmetix.life.tool.SaveDataBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The stored days' steps and goal %, one month at a time. */
public class ProgressActivity extends Activity implements View.OnClickListener {

    /**
     * onCreate pins this to day 1, so month steps never clamp the day. Only its year and month are
     * read.
     */
    private final Calendar month = Calendar.getInstance();
    private TextView monthTv;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_page);
        monthTv = (TextView) findViewById(R.id.progress_month_tv);
        listView = (ListView) findViewById(R.id.progress_list);
        // ListView shows this view instead whenever the adapter has no rows.
        listView.setEmptyView(findViewById(R.id.progress_empty));
        findViewById(R.id.progress_back).setOnClickListener(this);
        findViewById(R.id.progress_prev_btn).setOnClickListener(this);
        findViewById(R.id.progress_next_btn).setOnClickListener(this);
        // Pinning the day first keeps later add(MONTH, ±1) calls from landing on a shorter month's
        // last day and drifting.
        month.set(Calendar.DAY_OF_MONTH, 1);
        showMonth();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.progress_back:
                finish();
                break;
            case R.id.progress_prev_btn:
                month.add(Calendar.MONTH, -1);
                showMonth();
                break;
            case R.id.progress_next_btn:
                month.add(Calendar.MONTH, 1);
                showMonth();
                break;
        }
    }

    private void showMonth() {
        monthTv.setText(new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(month.getTime()));
        // Calendar months count from 0 but stored rows use 1..12, so Calendar.MONTH 2 becomes m =
        // 3.
        int y = month.get(Calendar.YEAR), m = month.get(Calendar.MONTH) + 1;
        List<String> rows = new ArrayList<String>();
        // getActualMaximum gives the real length of this month, for example 29 for a leap-year
        // February. Each day is its own database lookup, so a redraw opens the database up to 31
        // times.
        for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            Pedometer p = SaveDataBase.getPeodeterInfo(this, y, m, d);
            if (p != null) {
                // Zero padding keeps the columns aligned: day 5 of month 3 prints as "-03-05".
                // "%%" prints a literal percent sign after dailyGoal.
                rows.add(String.format(Locale.US, "%04d-%02d-%02d  %d  %d%%", y, m, d, p.steps, p.dailyGoal));
            }
        }
        // A fresh adapter replaces the previous month's list. An empty rows list makes the empty
        // view appear.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
