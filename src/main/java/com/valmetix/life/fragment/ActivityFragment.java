/*
 * Shows one day's activity figures (steps, calories, distance, active time and goal) for a
 * wristband pedometer, read from the local pedometer table, and lets the user step between days.
 * It also connects to the band by the Bluetooth address saved in preferences and starts data
 * syncs. A 115-second timer either closes the loading progress or re-arms itself and requests more
 * history. A broadcast receiver sends the phone's time when a connect-sync action arrives, and
 * StatsUpdateCallback writes live figures into the same views while today's date is shown. Much of
 * the state lives in static fields of MyApplication and GuideActivity, which other screens also
 * read.
 */
package com.valmetix.life.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetix.life.R;
import com.valmetix.life.activity.GuideActivity;
import com.valmetix.life.activity.MainActivity;
import com.valmetix.life.calendar.CalendarData;
import com.valmetix.life.calendar.CalendarUtil;
import com.valmetix.life.entiy.Constant;
import com.valmetix.life.entiy.Pedometer;
import com.valmetix.life.myapplication.MyApplication;
import com.valmetix.life.sql.InewAgreementListener;
import com.valmetix.life.tool.LogUtils;
import com.valmetix.life.tool.MyHandler;
import com.valmetix.life.tool.ResolveData;
import com.valmetix.life.tool.SaveDataBase;
import com.valmetix.life.tool.WristBandDevice;
import com.valmetix.life.view.CharActivityView;
import com.valmetix.life.view.CicleProgress;
import com.valmetix.life.view.HomeDiagram;
import com.valmetix.life.widget.ActionDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener, the WristBandDevice listener and MyHandler's sync-complete target,
 * so device events and button clicks all end in the same view updates.
 */
public class ActivityFragment extends BaseFragment implements
        View.OnClickListener, InewAgreementListener, MyHandler.SyncComplete {

    private static final String TAG = "ActivityFragment";


    private CharActivityView mChar;

    private Pedometer mPedoMeter;
    private TextView text1, text2, text3, text4, goalTv;
    private TextView dateTextView;
    private CalendarData mCalendarData;
    private Button reduceBtn, addBtn, startBtn;
    private RelativeLayout activityTimeRl;
    private LinearLayout charView;
    private HomeDiagram homeDiagram;
    CicleProgress cicleProgress;

    // 获取小时和分钟
    private TextView syncTime;

    private ImageView bluetoothIv;
    private boolean isStart = false;

    private ActionDialog dialog;

    private TextView unitTV;

    List<Integer> lists;

    /**
     * Static and replaced on every init, so the WristBandDevice handler set in onResume always
     * points at the instance created by the latest view.
     */
    private static MyHandler myHandler;

    // for sync data
    private Timer mTimer;
    /**
     * Filled from the "bluetooth_device" preference before each use in syncData and onClick, so
     * its starting value is never read.
     */
    private String bluetooth_name = "";

    /**
     * Built without a Looper argument, so it binds to the looper of the thread that constructs the
     * fragment; the timer thread posts here instead of touching views itself.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // What 0 ends the sync wait. What 1 means the timer still sees days to sync, so it
            // arms a new 115-second check and asks the band for saveDataTimes days of data.
            switch (msg.what) {
                case 0:
                    mTimer.cancel();
                    MyApplication.CloseProgress();
                    break;
                case 1:
                    mTimer.cancel();
                    // Re-arming before the write keeps checking every 115 seconds until the day
                    // count drops to zero or the fragment is detached.
                    timersync();
                    getWristBand().WriteSomedayData(
                            Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND,
                            MyApplication.mDevice, (byte) 67,
                            (byte) MyApplication.saveDataTimes);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The two-argument call hands this fragment, an InewAgreementListener, to the factory and
     * drops its result. The one-argument getInstance then supplies the device that is returned.
     */
    private WristBandDevice getWristBand(){
        WristBandDevice.getInstance(getActivity(), this);
        return WristBandDevice.getInstance(getActivity());
    }

    /**
     * Each call makes a new Timer, and the handler cancels it once it has fired. The task runs on
     * the timer's own thread, so it only builds a Message and leaves all UI work to the handler.
     */
    private void timersync() {
        mTimer = new Timer();
        // 设置定时器，115秒后检查数据同步是否完成
        TimerTask task = new TimerTask() {
            public void run() {
                Message msg = new Message();
                // A null activity means the fragment is detached; what 0 then only cancels the
                // timer and closes the progress.
                if (getActivity() == null) {
                    msg.what = 0;
                    handler.sendMessage(msg);
                } else {
                    // 将需要同步的时间传给设备
                    int times = Integer.valueOf(CalendarUtil.getTwoDay(
                            CalendarUtil.getNowTime("yyyy-MM-dd"),
                            SaveDataBase.getSaveDate(getActivity(), "date",
                                    "2015-01-01")));
                    // The count is whatever getTwoDay returns for today and the saved "date"
                    // preference, which defaults to "2015-01-01"; any positive count asks for
                    // another round.
                    if (times > 0) {
                        msg.what = 1;
                    } else {
                        msg.what = 0;
                    }
                    handler.sendMessage(msg);
                }

            }
        };
        mTimer.schedule(task, 115 * 1000);
    }

    /**
     * Publishes the progress layout and the three buttons through MyApplication statics before
     * ShowProgress, so code outside this fragment can reach them. It does nothing while detached.
     */
    private void forLoadingProgress() {
        if (getActivity() != null) {
            MyApplication.activityProgressLayout = (RelativeLayout) getActivity()
                    .findViewById(R.id.activity_con_pb);
            MyApplication.activityStartBtn = startBtn;
            MyApplication.activityReduceBtn = reduceBtn;
            MyApplication.activityAddBtn = addBtn;
            MyApplication.ShowProgress();
        }
    }

    /**
     * Relies on MyApplication.activityProgressLayout having been set, as forLoadingProgress does.
     * It re-enables the Bluetooth icon and both day buttons.
     */
    public void CloseLoadingProgress() {
        MyApplication.activityProgressLayout.setVisibility(View.GONE);
        bluetoothIv.setClickable(true);
        reduceBtn.setClickable(true);
        addBtn.setClickable(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LogUtils.i(TAG, "---onCreateView---");
        View view = inflater.inflate(R.layout.activity_page, container, false);

        init(view);
        return view;

    }

    /**
     * Wires every view, loads today's record and draws it. It also registers the receiver that
     * onDestroyView unregisters, and sets the static flags the sync code reads.
     */
    private void init(View v) {

        MyApplication.flag = getActivity()
                .getSharedPreferences("HEART_NOMAL", Context.MODE_PRIVATE)
                .getBoolean("heart_boolean", false);

        cicleProgress = (CicleProgress) v.findViewById(R.id.cicleProgress_goal);

        dialog = new ActionDialog(getActivity()).builder();
        MyApplication.isActivityTab = true;

        activityTimeRl = (RelativeLayout) v
                .findViewById(R.id.activity_page_time);
        charView = (LinearLayout) v.findViewById(R.id.activity_char_view);

        mCalendarData = new CalendarData();

        // The int array is used as year, month and day, in that order.
        int[] temp = CalendarUtil
                .splitNowTime(CalendarUtil.getNowTime("yyyy-MM-dd"));
        mPedoMeter = SaveDataBase.getPeodeterInfo(getActivity(), temp[0],
                temp[1], temp[2]);
        // A missing row becomes an empty Pedometer, so showdate and HomeDiagram always get an
        // object.
        if (mPedoMeter == null) {
            mPedoMeter = new Pedometer();
        }
        LogUtils.e("mPedoMeter==" + mPedoMeter);

        syncTime = (TextView) v.findViewById(R.id.activity_sync_time);
        // A stored sync time from an earlier view overrides GuideActivity.time; with neither
        // present the label shows "08:00".
        String sTime = getActivity()
                .getSharedPreferences("OLD_DATA", Context.MODE_PRIVATE).getString("SYNC_TIME", "");
        if (!TextUtils.isEmpty(sTime)) {
            GuideActivity.time = sTime;
        }
        if (GuideActivity.time != null) {
            syncTime.setText(GuideActivity.time);
        } else {
            syncTime.setText("08:00");
        }

        startBtn = (Button) v.findViewById(R.id.activity_page_start_btn);
        startBtn.setOnClickListener(this);
        MyApplication.dataLayout = (LinearLayout) v
                .findViewById(R.id.activity_page_data_layout);

        bluetoothIv = (ImageView) v.findViewById(R.id.activity_bluetooth_iv);
        bluetoothIv.setOnClickListener(this);

        reduceBtn = (Button) v.findViewById(R.id.reduce_btn);
        reduceBtn.setOnClickListener(this);

        addBtn = (Button) v.findViewById(R.id.add_btn);
        addBtn.setOnClickListener(this);

        // 日期
        dateTextView = (TextView) v.findViewById(R.id.month_day_year_tv);
        dateTextView.setText(CalendarUtil.getNowTimeShow("MM-d-yyyy"));
        // 不同的日期，从数据库获取数据
        text1 = (TextView) v.findViewById(R.id.activity_page_text1);
        text2 = (TextView) v.findViewById(R.id.activity_page_text2);
        text3 = (TextView) v.findViewById(R.id.activity_page_text3);
        text4 = (TextView) v.findViewById(R.id.activity_page_text4);
        goalTv = (TextView) v.findViewById(R.id.activity_number);
        unitTV = (TextView) v.findViewById(R.id.activity_unit);

        if (MyApplication.USA) {
            unitTV.setText(R.string.activity_distance);
        } else {
            unitTV.setText(R.string.distance_unit);
        }

        // Every rebuilt view gets a new static MyHandler with this fragment's live-data callback
        // and completion target.
        myHandler = new MyHandler(getActivity());
        myHandler.setCallback(new StatsUpdateCallback());
        myHandler.setComplete(this);

        showdate(mPedoMeter);
        receiver = new ActivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.youhong.ACTION_DATA_CONNECT_SYNC");
        getActivity().registerReceiver(receiver, intentFilter);

        // The listener only runs when a frame is drawn, so the width check just below still sees
        // the value from the last draw, which is 0 on first creation.
        ViewTreeObserver vto = charView.getViewTreeObserver();

        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            // Returning true lets each frame draw; every pre-draw pass refreshes the shared static
            // width.
            @Override
            public boolean onPreDraw() {
                width = charView.getMeasuredWidth();
                return true;
            }
        });

        // A width of 0 would give the diagram no room, so 1052 stands in until a draw has measured
        // charView.
        if (width == 0) {
            width = 1052;
        }

        charView.addView(new HomeDiagram(getActivity(), mPedoMeter, width));
        // sync data
        MyApplication.syncBoolean = true;
        GuideActivity.isHeart = true;
    }

    private void setEnglish(int s) {

    }

    private ActivityReceiver receiver;

    // receiver for bluetooth
    class ActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.youhong.ACTION_DATA_CONNECT_SYNC")) {
                if (!MyApplication.setNameBoolean) {
                    if (MyApplication.isActivityTab) {
                        dialog.dismiss();
                        sendTime();
                    }
                }
            }

        }
    }

    /**
     * Points the band at this fragment's handler and rebuilds the diagram from the day on screen.
     * Each resume adds one more pre-draw listener to charView.
     */
    @Override
    public void onResume() {
        super.onResume();
        getWristBand().setActivityHandler(myHandler);

        ViewTreeObserver vto = charView.getViewTreeObserver();

        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                width = charView.getMeasuredWidth();
                return true;
            }
        });

        if (MyApplication.USA) {
            unitTV.setText(R.string.activity_distance);
        } else {
            unitTV.setText(R.string.distance_unit);
        }
        if (charView != null) {
            charView.removeAllViews();

            charView.addView(new HomeDiagram(getActivity(), mPedoMeter, width));
        }

        // While connected the icon is not clickable, so a second connect cannot start; a visible
        // fragment also starts a sync at once.
        if (WristBandDevice.getInstance(getActivity()).isConnected()) {
            bluetoothIv.setClickable(false);
            if (!isHidden()) {
                showSyncDialog();
            }
        } else {
            bluetoothIv.setClickable(true);
        }

    }

    /**
     * Showing the fragment again while the band is connected starts a sync; hiding it does
     * nothing.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (WristBandDevice.getInstance(getActivity()).isConnected()) {
                showSyncDialog();
            }
        }
    }

    /**
     * Stamps the current HH:mm as the sync time before syncing; complete later copies it into the
     * label.
     */
    void showSyncDialog() {
        GuideActivity.time = CalendarUtil.getNowTime("HH:mm");

        syncData();
    }

    /**
     * Saves the sync label under "SYNC_TIME", which init reads back, then resets the start button
     * and unregisters the receiver. Any exception, such as one from a detached activity, is
     * swallowed.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();
        try {
            SharedPreferences sp = getActivity().getSharedPreferences(
                    "OLD_DATA", Context.MODE_PRIVATE);
            SharedPreferences.Editor editors = sp.edit();
            editors.putString("SYNC_TIME", syncTime.getText().toString());
            editors.commit();

            startBtn.setText(R.string.activity_start);
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
        }

    }

    /**
     * Arms the 115-second check, shows the progress, picks the start date and starts the band's
     * command-67 sync thread. isSync is set on both paths, and TimeSetComplete checks it before
     * starting another run.
     */
    private void syncData() {
        timersync();

        forLoadingProgress();
        String str = getActivity().getSharedPreferences("DateTime", Context.MODE_PRIVATE).getString(
                "user_time", "");
        LogUtils.i("str====" + str);
        String date = "2015-01-01";
        // An empty "user_time" leaves the start date at "2015-01-01". A stored value is split on
        // "-" and needs at least three parts.
        if (!"".equals(str)) {
            date = str;
            String[] temp = str.split("-");
            SQLiteDatabase db = new SaveDataBase.SaveDateBaseHelp(getActivity())
                    .getWritableDatabase();
            String[] dateParts = {temp[0], temp[1], temp[2]};
            db.close();
        }
        // 当点击连接同步数据，1、判断是不是原来的设备。
        // 2、如果不是，删除以前的数据库，将当前蓝牙地址保存到GuideActivity.bluetoothName中
        bluetooth_name = getActivity().getSharedPreferences("bluetooth_info", Context.MODE_PRIVATE)
                .getString("bluetooth_device", "");
        LogUtils.i("bluetooth_name" + bluetooth_name);
        // A band other than the saved one clears every row of db_pedometer_info and restarts from
        // "2015-01-01", so data from two devices is not mixed.
        if (!MyApplication.deviceAddress.equals(bluetooth_name)) {
            // do not connection previous device,should delete the sql db
            GuideActivity.bluetoothName = bluetooth_name;
            SQLiteDatabase db = new SaveDataBase.SaveDateBaseHelp(getActivity())
                    .getWritableDatabase();
            // delete db
            db.delete("db_pedometer_info", null, null);
            db.close();
            date = "2015-01-01";
        }
        // 将需要同步的时间传给设备
        int times = Integer.valueOf(CalendarUtil.getTwoDay(
                CalendarUtil.getNowTime("yyyy-MM-dd"), date));

        LogUtils.i("start ================" + times);

        // The count is capped at 29: a result of 45 is sent as 29, 12 stays 12, and zero or less
        // becomes 0.
        if (times > 0) {
            if (times >= 30) {
                times = 29;
            }
            MyApplication.saveDataTimes = times;
            ResolveData.syncDataThread((byte) 67, getActivity());
            MyApplication.isSync = true;

        } else {
            MyApplication.isSync = true;
            MyApplication.saveDataTimes = 0;
            ResolveData.syncDataThread((byte) 67, getActivity());
        }

    }

    /**
     * The start button casts the host to MainActivity, so this fragment needs that activity. The
     * add button asks for live mode when today is shown and otherwise calls add.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.activity_page_start_btn:
                // 开启抽屉
                ((MainActivity) getActivity()).openDraw(true);
                break;
            case R.id.activity_bluetooth_iv:
                bluetooth_name = getActivity()
                        .getSharedPreferences("bluetooth_info", Context.MODE_PRIVATE)
                        .getString("bluetooth_device", "");

                LogUtils.i("APP","bluetooth_name ===" + bluetooth_name);
                // getRemoteDevice needs a well-formed MAC address and throws
                // IllegalArgumentException otherwise. An empty preference only shows a toast.
                if (!TextUtils.isEmpty(bluetooth_name)) {
                    // 根据蓝牙地址连接蓝牙
                    BluetoothDevice bd = BluetoothAdapter.getDefaultAdapter()
                            .getRemoteDevice(bluetooth_name);
                    if (bd != null) {
                        WristBandDevice.getInstance(getActivity()).isConnected();
                        WristBandDevice.getInstance(getActivity()).connect(bd, false);

                        MyApplication.mDevice = bd;
                    }
                    bluetoothIv.setClickable(false);
                    dialog.show();
                    // 设置手机15秒以内连接上蓝牙，如果15秒以内，没有连接上，提示连接失败

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (dialog.isShow()) {
                                dialog.dismiss();
                                Toast.makeText(getActivity(),
                                        "Bluetooth connected abnormally", Toast.LENGTH_SHORT)
                                        .show();
                                bluetoothIv.setClickable(true);
                            }
                        }
                    }, 15 * 1000);
                } else {
                    Toast.makeText(getActivity(),
                            R.string.home_page_blutooth_dialog, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.reduce_btn:
                reduce();
                break;
            case R.id.add_btn:

                // 判断当前是否是当天
                String date = dateTextView.getText().toString();
                if (CalendarUtil.getNowTimeShow("MM-d-yyyy").equals(date)) {
                    // 命令切换到实时模式
                    startRealMode();
                } else {
                    add();
                }
                break;
        }
    }

    /**
     * Publishes today's figures to the MyApplication shared fields, whichever day is on screen. A
     * value that does not parse, such as a decimal written with a comma, throws, and the remaining
     * assignments are skipped.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (CalendarUtil.getNowTimeShow("MM-d-yyyy").equals(
                    dateTextView.getText().toString())) {
                MyApplication.sharedStep = Integer.parseInt(text1.getText()
                        .toString());
                MyApplication.sharedDistance = Float.parseFloat(text3.getText()
                        .toString());
                MyApplication.sharedCalories = Float.parseFloat(text2.getText()
                        .toString());
                MyApplication.sharedTime = text4.getText().toString();
                MyApplication.sharedGoal = Integer.parseInt(goalTv.getText()
                        .toString());
            } else {
                // Today's record is shown briefly so the views hold its formatted figures, and the
                // figures are parsed back from those views. Then the saved day is put back.
                Pedometer shown = mPedoMeter; // the day on screen, shown again below
                int[] temp = CalendarUtil.splitNowTime(CalendarUtil
                        .getNowTime("yyyy-MM-dd"));

                mPedoMeter = SaveDataBase.getPeodeterInfo(getActivity(),
                        temp[0], temp[1], temp[2]);

                showdate(mPedoMeter);
                MyApplication.sharedStep = Integer.parseInt(text1.getText()
                        .toString());
                MyApplication.sharedDistance = Float.parseFloat(text3.getText()
                        .toString());
                MyApplication.sharedCalories = Float.parseFloat(text2.getText()
                        .toString());
                MyApplication.sharedTime = text4.getText().toString();
                MyApplication.sharedGoal = Integer.parseInt(goalTv.getText()
                        .toString());
                mPedoMeter = shown;
                showdate(shown);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Shows the date from mCalendarData.onClickPre() and its stored record, then rebuilds the
     * diagram at the shared width.
     */
    private void add() {
        // 获取前一天
        String preDate = mCalendarData.onClickPre();
        dateTextView.setText(preDate);
        // 根据日期从数据看看中，获取数据，并显示
        mPedoMeter = SaveDataBase.getPeodeterInfo(getActivity(),
                Integer.valueOf(mCalendarData.getCurrentYear()),
                Integer.valueOf(mCalendarData.getCurrentMonth()),
                Integer.valueOf(mCalendarData.getCurrentDay()));

        if (mPedoMeter == null) {
            mPedoMeter = new Pedometer();
        }
        showdate(mPedoMeter);

        charView.removeAllViews();
        homeDiagram = new HomeDiagram(getActivity(), mPedoMeter, width);
        charView.addView(homeDiagram);
    }

    /**
     * Mirrors add, but moves to the date from mCalendarData.onClickNext().
     */
    private void reduce() {
        // 获取后一天
        String nextDate = mCalendarData.onClickNext();
        dateTextView.setText(nextDate);
        // 根据日期从数据看看中，获取数据，并显示
        mPedoMeter = SaveDataBase.getPeodeterInfo(getActivity(),
                Integer.valueOf(mCalendarData.getCurrentYear()),
                Integer.valueOf(mCalendarData.getCurrentMonth()),
                Integer.valueOf(mCalendarData.getCurrentDay()));

        if (mPedoMeter == null) {
            mPedoMeter = new Pedometer();
        }
        showdate(mPedoMeter);

        charView.removeAllViews();
        homeDiagram = new HomeDiagram(getActivity(), mPedoMeter, width);
        charView.addView(homeDiagram);
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onDisconnect() {
    }

    public int getRandom(int min, int max) {
        return (int) Math.round(Math.random() * (max - min) + min);
    }

    /**
     * Stored values are in hundredths for calories and distance. The goal value feeds the ring as
     * a fraction, so a dailyGoal of 75 animates it to 0.75.
     */
    private void showdate(Pedometer pedometer) {

        if (pedometer == null) {
            pedometer = new Pedometer();
        }
        // 显示运动时间
        String time1 = String.valueOf(pedometer.activityTime / 60);
        String time2 = String.valueOf(pedometer.activityTime % 60);

        if (time1.length() == 1) {
            time1 = "0" + time1;
        }
        if (time2.length() == 1) {
            time2 = "0" + time2;
        }
        text4.setText(time1 + ":" + time2);
        // 显示步数
        text1.setText(String.valueOf(pedometer.steps));
        // 显示目标运动量
        goalTv.setText(String.valueOf(pedometer.dailyGoal));
        cicleProgress.startAnim(pedometer.dailyGoal / 100f);
        // 显示卡路里
        DecimalFormat df = new DecimalFormat("#.#");
        // With "#.#" the figure drops a trailing zero, so 12340 shows "123.4" and 12300 shows
        // "123".
        text2.setText(df.format(pedometer.calories / 100.0));

        DecimalFormat df1 = new DecimalFormat("#.##");
        // 显示距离
        if (MyApplication.USA) {
            // 将千米换算为英里
            text3.setText(df1
                    .format(pedometer.distance * 0.621 / 100.0));
        } else {
            text3.setText(df1
                    .format(pedometer.distance / 100.0));
        }

    }

    /**
     * 发送时间同步数据
     */
    public void sendTime() {
        // Builds a 16-byte packet: byte 0 is command 1, bytes 1 to 6 hold year, month, day, hour,
        // minute and second as BCD, bytes 7 to 14 stay zero, and byte 15 is the checksum.
        byte[] data = new byte[16];
        String prTime = getformatTime();
        data[0] = 1;
        // The substring offsets match "yy-MM-dd HH:mm:ss": 0–2 year, 3–5 month, 6–8 day, 9–11
        // hour, 12–14 minute, 15 to the end second.
        int year = getBcd(prTime.substring(0, 2));
        data[1] = (byte) year;
        int month = getBcd(prTime.substring(3, 5));
        data[2] = (byte) month;
        int day = getBcd(prTime.substring(6, 8));
        data[3] = (byte) day;
        int hour = getBcd(prTime.substring(9, 11));
        data[4] = (byte) hour;
        int minute = getBcd(prTime.substring(12, 14));
        data[5] = (byte) minute;
        int second = getBcd(prTime.substring(15));
        data[6] = (byte) second;

        // The compound += narrows to a byte on each step, so the checksum is the sum of bytes 0 to
        // 14 modulo 256; a sum of 300 stores 44.
        for (int i = 0; i < 15; i++) {
            data[15] += data[i];
        }
        WristBandDevice.getInstance(getActivity()).writeDataToPedometer(
                Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, data);

    }

    /**
     * Reading two decimal digits as hexadecimal gives their BCD byte: "59" becomes 0x59, which is
     * 89.
     */
    public int getBcd(String s) {
        return Integer.parseInt(s, 16);

    }

    /**
     * Two-digit year and 24-hour clock in the device's default time zone; sendTime depends on this
     * fixed layout.
     */
    public String getformatTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        return formatter.format(curDate);
    }

    /**
     * Runs when MyHandler reports a finished sync. It reloads and redraws today's record, shows
     * the stamped sync time and switches the band to live mode.
     */
    @Override
    public void complete() {
        int[] temp = CalendarUtil.splitNowTime(CalendarUtil
                .getNowTime("yyyy-MM-dd"));

        mPedoMeter = SaveDataBase.getPeodeterInfo(getActivity(), temp[0],
                temp[1], temp[2]);
        if (mPedoMeter == null) {
            mPedoMeter = new Pedometer();
        }
        showdate(mPedoMeter);
        charView.removeAllViews();
        homeDiagram = new HomeDiagram(getActivity(), mPedoMeter, width);
        charView.addView(homeDiagram);

        if (GuideActivity.time != null) {
            syncTime.setText(GuideActivity.time);
        } else {
            syncTime.setText("08:00");
        }

        startRealMode();
    }

    @Override
    public void pairingComplete() {
    }

    /**
     * 开启实时模式
     */
    private void startRealMode() {
        // Command 9 with all other bytes zero, so by the same sum rule as sendTime the checksum
        // byte is also 9.
        byte[] data = new byte[16];
        data[0] = 9;
        data[15] = data[0];
        WristBandDevice.getInstance(getActivity()).writeDataToPedometer(
                Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, data);
    }

    /**
     * A finished time set starts a sync only when none has been flagged through isSync.
     */
    @Override
    public void TimeSetComplete() {
        if (MyApplication.isSync) return; // a sync is already running
        GuideActivity.time = CalendarUtil.getNowTime("HH:mm");
        syncData();
    }

    /**
     * Static, so all instances share it; pre-draw listeners update it and init substitutes 1052
     * for 0.
     */
    public static int width = 0;

    /**
     * 实时模式下的回调函数
     */
    private class StatsUpdateCallback implements MyHandler.RealTimeCallback {
        private StringBuffer sb = new StringBuffer();

        /**
         * Applies only while today's date is shown and the list has exactly four entries: steps,
         * calories and distance in hundredths, and active time. Lists under three entries, or a
         * first entry of "0", are ignored.
         */
        public void set(ArrayList<String> arrayList) {
            // 判断当前是否是当天
            String date = dateTextView.getText().toString();
            if (CalendarUtil.getNowTimeShow("MM-d-yyyy").equals(date)) {
                if (arrayList == null || arrayList.size() < 3) {
                    return;
                }

                if(arrayList.get(0).equals("0")){
                    return;
                }

                try {
                    if (arrayList.size() == 4) {
                        // 步数
                        if (!TextUtils.isEmpty(arrayList.get(0))) {
                            text1.setText(arrayList.get(0));
                            int aa = Integer.valueOf(arrayList
                                    .get(0));
                            if (MyApplication.stepGoal) {
                                // Integer percentage capped at 100: 4500 steps against a sportStep
                                // of 10000 gives 45 and a ring at 0.45. A sportStep of 0 throws,
                                // and the catch skips the rest of the update.
                                int percent = (aa * 100)
                                        / MyApplication.sportStep;
                                if (percent >= 100) {
                                    percent = 100;
                                }
                                goalTv.setText("" + percent);
                                cicleProgress.startAnim(percent / 100f);
                            }
                        }
                        // 卡路里
                        if (arrayList.get(1) != null) {
                            // Shows hundredths with one decimal and a leading zero: 2340 shows
                            // "23.4" and 50 shows "0.5".
                            DecimalFormat df = new DecimalFormat("##0.0");
                            text2.setText(df.format((Float
                                    .valueOf(arrayList.get(1)) / 100f)));
                            if (MyApplication.caloriesGoal) {
                                // The raw value is divided by sportCalories with no ×100, capped
                                // at 100: 5000 with a goal of 100 gives 50. Later goal blocks
                                // overwrite goalTv, so distance wins over calories, and calories
                                // over steps.
                                int aa = (Integer.valueOf(arrayList
                                        .get(1)))
                                        / MyApplication.sportCalories;
                                if (aa >= 100) {
                                    aa = 100;
                                }
                                goalTv.setText("" + aa);
                            }
                        }
                        // 距离
                        if (arrayList.get(2) != null) {
                            if (MyApplication.USA) {
                                DecimalFormat df1 = new DecimalFormat(
                                        "#.##");

                                text3.setText(df1
                                        .format((Float
                                                .valueOf(arrayList.get(2))) * 0.621 / 100.0));
                                if (MyApplication.distanceGoal) {
                                    // Kilometres times 6210 over sportDistance: a raw 500 with
                                    // sportDistance 621 gives 5 × 6210 / 621 = 50. A zero goal
                                    // gives Infinity, whose int cast is capped to 100.
                                    double aDouble = Double
                                            .valueOf(arrayList.get(2)) / 100f;
                                    int aa = (int) ((aDouble * 6210f) / MyApplication.sportDistance);
                                    if (aa >= 100) {
                                        aa = 100;
                                    }
                                    goalTv.setText("" + aa);
                                }
                            } else {
                                // Dividing by 1000 and then multiplying by 1000 before round
                                // brings the raw value back to a whole number, which is then shown
                                // in hundredths, so 523 shows "5.23".
                                text3.setText(String.valueOf(Math
                                        .round(Float.valueOf(arrayList
                                                .get(2)) / 1000f * 1000f) / 100.0)
                                        .trim());
                                if (MyApplication.distanceGoal) {
                                    double bDouble = Double
                                            .valueOf(arrayList.get(2)) / 100f;
                                    // Kilometres times 10000 over sportDistance: a raw 500 with
                                    // sportDistance 1000 gives 50, capped at 100.
                                    int aa = (int) ((bDouble * 10000f) /
                                            MyApplication.sportDistance);
                                    if (aa >= 100) {
                                        aa = 100;
                                    }
                                    goalTv.setText("" + aa);
                                }
                            }
                        }
                        // 运动时间
                        if (arrayList.get(3) != null) {
                            // Formatted like showdate: the value split by 60, each part padded to
                            // two digits, so 95 shows "01:35".
                            String time1 = String.valueOf(Integer
                                    .valueOf(arrayList.get(3)) / 60);
                            String time2 = String.valueOf(Integer
                                    .valueOf(arrayList.get(3)) % 60);
                            if (time1.length() == 1) {
                                time1 = "0" + time1;
                            }
                            if (time2.length() == 1) {
                                time2 = "0" + time2;
                            }
                            text4.setText(time1 + ":" + time2);
                        }
                    }

                } catch (Exception e) {

                }
            }
        }
    }

}
