/*
 * Shows one day's sleep chart and its total, deep, light and awake times, starting with today.
 * init binds the views and creates the first chart, and getDefaultData then loads today's record.
 * The two buttons move the shown date through mCalendarData: reduce uses onClickNext and add uses
 * onClickPre. Each load follows the same steps. It clears the chart container and fetches a
 * Pedometer for the year, month and day. If there is none it uses a 96-slot zero array, feeds the
 * slept array to a CharSleepView and shows "00:00" for any empty time string.
 */
package com.valmetix.life.fragment;

import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmetix.life.R;
import com.valmetix.life.calendar.CalendarData;
import com.valmetix.life.calendar.CalendarUtil;
import com.valmetix.life.entiy.Pedometer;
import com.valmetix.life.tool.LogUtils;
import com.valmetix.life.tool.SaveDataBase;
import com.valmetix.life.view.CharSleepView;

/**
 * The gesture callbacks below are all empty, and sleepView is replaced by a new chart on every
 * date change.
 */
public class SleepFragment extends BaseFragment implements View.OnClickListener ,GestureOverlayView.OnGestureListener {
    // 显示睡眠质量波形图类

    private CharSleepView sleepView;
    private RelativeLayout sleepCharView, timeRl;
    private Button sleepAdd, sleepReduce;
    private TextView dateTv, totalSleep, deepSleep, lightSleep, awakeSleep;
//日历
    private CalendarData mCalendarData;
    /**
     * mPdemoMeter holds the record for the date currently shown and is overwritten on each load.
     */
    private Pedometer mPdemoMeter, apPedometer;
    private static final String TAG = SleepFragment.class.getSimpleName();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sleep_page, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        // Created here because getDefaultData draws into sleepView without making its own, so this
        // must run before the call at the end of init.
        sleepView = new CharSleepView(getActivity());
        timeRl = (RelativeLayout) view.findViewById(R.id.sleep_time_rl);
        mCalendarData = new CalendarData();
        sleepCharView = (RelativeLayout) view.findViewById(R.id.sleep_char_rl);
        sleepAdd = (Button) view.findViewById(R.id.sleep_add_btn);
        sleepAdd.setOnClickListener(this);
        sleepReduce = (Button) view.findViewById(R.id.sleep_reduce_btn);
        sleepReduce.setOnClickListener(this);
        dateTv = (TextView) view.findViewById(R.id.month_day_year_tv);
        totalSleep = (TextView) view.findViewById(R.id.sleep_total_time);
        deepSleep = (TextView) view.findViewById(R.id.sleep_deep_time);
        lightSleep = (TextView) view.findViewById(R.id.sleep_light_time);
        awakeSleep = (TextView) view.findViewById(R.id.sleep_awake_time);
        // Runs last because it writes into every view bound above.
        getDefaultData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sleep_reduce_btn:
                reduce();
                break;
            case R.id.sleep_add_btn:
                // add runs only while the shown text differs from today's date in this same
                // "MM-d-yyyy" pattern, so the date cannot be moved on this button once today is
                // displayed.
                String dateNow = CalendarUtil.getNowTimeShow("MM-d-yyyy");
                if (!dateNow.equals(dateTv.getText()
                        .toString()))
                    add();
                break;
        }
    }
    /**
     * Moves the calendar with onClickNext, then reloads the chart and the four time fields for the
     * new date.
     */
    private void reduce() {
        dateTv.setText(mCalendarData.onClickNext());
        // Clears the old chart so that only the chart for the new date stays in the container.
        sleepCharView.removeAllViews();
        // The calendar returns year, month and day as strings, so parseInt throws
        // NumberFormatException if any of them is not numeric.
        mPdemoMeter = SaveDataBase.getPeodeterInfo(getActivity(),Integer.parseInt(mCalendarData.getCurrentYear()), Integer.parseInt(mCalendarData.getCurrentMonth()), Integer.parseInt(mCalendarData.getCurrentDay()));
        LogUtils.e("APP", "当天++===" + Integer.valueOf(mCalendarData.getCurrentDay()));
        LogUtils.e("APP", "当天++===" + Integer.parseInt(mCalendarData.getCurrentDay()));
        //如果获取的时间端为空，就把数组定义长度位96的默认值为0，这样前端才能显示一条直线
        if (mPdemoMeter == null) {
            mPdemoMeter = new Pedometer();
            mPdemoMeter.slept = new int[96];
            LogUtils.e("APP", "睡眠时间段为空");
        }
            // A new chart view is built for each load rather than reusing the one from init.
            sleepView = new CharSleepView(getActivity());
            sleepView.setData(mPdemoMeter.slept);
            sleepCharView.addView(sleepView.getView());
        // CharSleepView keeps these strings as static fields (getDefaultData reads them by class
        // name), so they are read after setData, and an empty value is shown as "00:00".
        if (!TextUtils.isEmpty(sleepView.SleepTime)) {
            totalSleep.setText(sleepView.SleepTime);
        }else
        {
            totalSleep.setText("00:00");
        }
            if(!TextUtils.isEmpty(sleepView.deepSleepTime)) {
                deepSleep.setText(sleepView.deepSleepTime);
            }else
            {
                deepSleep.setText("00:00");
            }
            if(!TextUtils.isEmpty(sleepView.awakeTime)) {
                awakeSleep.setText(sleepView.awakeTime);
            }else
            {
                awakeSleep.setText("00:00");
            }
            if(!TextUtils.isEmpty(sleepView.lightSleepTime)) {
                lightSleep.setText(sleepView.lightSleepTime);
            }else
            {
                lightSleep.setText("00:00");
            }

    }

    /**
     * Same steps as reduce, except that the calendar is moved with onClickPre.
     */
    private void add() {
        dateTv.setText(mCalendarData.onClickPre());
        sleepCharView.removeAllViews();
        mPdemoMeter = SaveDataBase.getPeodeterInfo(getActivity(),Integer.parseInt(mCalendarData.getCurrentYear()), Integer.parseInt(mCalendarData.getCurrentMonth()), Integer.parseInt(mCalendarData.getCurrentDay()));
        LogUtils.e("APP", "当天++===" + Integer.valueOf(mCalendarData.getCurrentDay()));
        LogUtils.e("APP", "当天++===" + Integer.parseInt(mCalendarData.getCurrentDay()));
        //如果获取的时间端为空，就把数组定义长度位96的默认值为0，这样前端才能显示一条直线
        if (mPdemoMeter == null) {
            mPdemoMeter = new Pedometer();
            mPdemoMeter.slept = new int[96];
            LogUtils.e("APP", "睡眠时间段为空");
        }
        sleepView = new CharSleepView(getActivity());
        sleepView.setData(mPdemoMeter.slept);
        sleepCharView.addView(sleepView.getView());
        if (!TextUtils.isEmpty(sleepView.SleepTime)) {
            totalSleep.setText(sleepView.SleepTime);
        }else
        {
            totalSleep.setText("00:00");
        }
        if(!TextUtils.isEmpty(sleepView.deepSleepTime)) {
            deepSleep.setText(sleepView.deepSleepTime);
        }else
        {
            deepSleep.setText("00:00");
        }
        if(!TextUtils.isEmpty(sleepView.awakeTime)) {
            awakeSleep.setText(sleepView.awakeTime);
        }else
        {
            awakeSleep.setText("00:00");
        }
        if(!TextUtils.isEmpty(sleepView.lightSleepTime)) {
            lightSleep.setText(sleepView.lightSleepTime);
        }else
        {
            lightSleep.setText("00:00");
        }

    }

    /**
     * Loads today's record at startup, and it uses CalendarUtil rather than mCalendarData for the
     * date.
     */
    private void getDefaultData() {
        dateTv.setText(CalendarUtil.getNowTimeShow("MM-d-yyyy"));
        // 获取当前时间，格式为"yyyy-MM-dd"(String类型)
        String nowTime = CalendarUtil.getNowTime("yyyy-MM-dd");

        // nowTimeData holds year, month and day, in the order that getPeodeterInfo takes them.
        int[] nowTimeData = CalendarUtil.splitNowTime(nowTime);

        mPdemoMeter = SaveDataBase.getPeodeterInfo(getActivity(), nowTimeData[0], nowTimeData[1], nowTimeData[2]);

        //如果获取的时间端为空，就把数组定义长度位96的默认值为0，这样前端才能显示一条直线
        if (mPdemoMeter == null) {
            mPdemoMeter = new Pedometer();
            mPdemoMeter.slept = new int[96];
            LogUtils.e("APP", "睡眠时间段为空");
        }
        // Reuses the chart created in init instead of building a new one.
        sleepView.setData(mPdemoMeter.slept);
        sleepCharView.addView(sleepView.getView());
        // These checks read the static fields through the class, while the text is read through
        // the instance, so both give the same value.
        if (!TextUtils.isEmpty((CharSleepView.SleepTime))) {
            totalSleep.setText(sleepView.SleepTime);
        }else
        {
            totalSleep.setText("00:00");
        }
        if(!TextUtils.isEmpty((CharSleepView.deepSleepTime))) {
            deepSleep.setText(sleepView.deepSleepTime);
        }else
        {
            deepSleep.setText("00:00");
        }
        if(!TextUtils.isEmpty((CharSleepView.awakeTime))) {
            awakeSleep.setText(sleepView.awakeTime);
        }else
        {
            awakeSleep.setText("00:00");
        }
        if(!TextUtils.isEmpty((CharSleepView.lightSleepTime))) {
            lightSleep.setText(sleepView.lightSleepTime);
        }else
        {
            lightSleep.setText("00:00");
        }
    }

    @Override
    public void onGestureStarted(GestureOverlayView gestureOverlayView, MotionEvent motionEvent) {

    }

    @Override
    public void onGesture(GestureOverlayView gestureOverlayView, MotionEvent motionEvent) {

    }

    @Override
    public void onGestureEnded(GestureOverlayView gestureOverlayView, MotionEvent motionEvent) {

    }

    @Override
    public void onGestureCancelled(GestureOverlayView gestureOverlayView, MotionEvent motionEvent) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing false lets the chart container's parent intercept touch events again.
        sleepCharView.getParent().requestDisallowInterceptTouchEvent(false);
    }
}
