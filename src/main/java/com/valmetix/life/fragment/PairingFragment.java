/*
 * Pairs a Bluetooth wristband and starts syncing its stored days of data. When the view is built,
 * and only if MyApplication.openBluetooth() returns true, the fragment registers a broadcast
 * receiver, attaches a MyHandler to the wristband singleton and reconnects to a MAC address saved
 * earlier. The heart and normal buttons first ask for location and Bluetooth permissions, then
 * open DeviceListActivity; the chosen address is saved and connected. A connect-sync broadcast or
 * a TimeSetComplete callback sends the clock to the band and requests the missing days, capped at
 * 29. State is shared through static MyApplication fields and several SharedPreferences files.
 */
package com.valmetix.life.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valmetix.life.R;
import com.valmetix.life.activity.DeviceListActivity;
import com.valmetix.life.activity.GuideActivity;
import com.valmetix.life.activity.MainActivity;
import com.valmetix.life.calendar.CalendarUtil;
import com.valmetix.life.entiy.Constant;
import com.valmetix.life.myapplication.MyApplication;
import com.valmetix.life.sql.InewAgreementListener;
import com.valmetix.life.tool.LogUtils;
import com.valmetix.life.tool.MyHandler;
import com.valmetix.life.tool.ResolveData;
import com.valmetix.life.tool.SaveDataBase;
import com.valmetix.life.tool.WristBandDevice;
import com.valmetix.life.widget.UpGradeDailog;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PairingFragment extends BaseFragment implements View.OnClickListener, InewAgreementListener, MyHandler.SyncComplete {
    private Button guideHbtn, guideNbtn, bt_download;
    private Button addBtn;
    private MyBroadcastReceiver receiver;
    /**
     * Static, so the handler outlives this fragment instance; it is replaced each time init runs
     * with Bluetooth on.
     */
    private static MyHandler mHandler;
    private Timer mTimer;
    private BluetoothAdapter mAdapter;
    private BluetoothDevice bluetoothDevice;
    /**
     * Clock time, as "HH:mm", of the last connect-sync broadcast.
     */
    public static String time;
    private URL url;
    private String bluetooth_name = "";
    /**
     * Static, so the last known device name is kept across fragment instances; syncData compares
     * it with the stored name to detect a different band.
     */
    public static String bluetoothName = "";
    private SharedPreferences sp;
    /**
     * Preferences file and key holding the last paired MAC address, written in onActivityResult
     * and read in init for auto-reconnect.
     */
    private String spName = "jstyle_ad269";
    private String deviceMac = "macAddress";
    private UpGradeDailog upGradeDailog;
    private Uri mFileStreamUri;
    private String mFilePath;
    private int mFileType, mFileTypeTmp = 0x04;

    private static final String EXTRA_URI = "uri";
    /**
     * Calls the two-argument getInstance with this fragment as the listener first, then returns
     * the instance from the one-argument call.
     */
    private WristBandDevice getWristBand() {
        WristBandDevice.getInstance(getActivity(), this);
        return WristBandDevice.getInstance(getActivity());
    }

    private Handler handler1 = new Handler();
    private RelativeLayout progressLayout;
    private int progressNumber = 0;


    /**
     * Set from the permission callback only after every requested permission is granted.
     */
    public static boolean isHeart = false;
    public static boolean addE3 = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared here and set back to true in onDestroy, so it is false only while this fragment
        // is alive.
        MyApplication.isActivityTab = false;
        View view = inflater.inflate(R.layout.setting_pairing_fragment, null);
        init(view);
        return view;
    }

    private void forLoadingProgress() {
        // The buttons are published into static fields before ShowLoadingProgress so the progress
        // code can reach them.
        MyApplication.guideHeartBtn = guideHbtn;
        MyApplication.guideNormalBtn = guideNbtn;
        MyApplication.addBtn = addBtn;
        MyApplication.ShowLoadingProgress();
    }

    private void init(View view) {
        sp = getActivity().getSharedPreferences(spName, Context.MODE_PRIVATE);
        String address = sp.getString(deviceMac, "");
        // When this returns false nothing is set up: no receiver, no handler and no buttons are
        // bound.
        if (MyApplication.openBluetooth()) {
            MyApplication.selectProgressLayout = (RelativeLayout) view.findViewById(R.id.ll_con_pb);
            final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mAdapter = bluetoothManager.getAdapter();
            receiver = new MyBroadcastReceiver();
            guideHbtn = (Button)view. findViewById(R.id.select_heart_btn);
            guideHbtn.setOnClickListener(this);
            guideNbtn = (Button)view.findViewById(R.id.select_normal_btn);
            guideNbtn.setOnClickListener(this);
            mHandler = new MyHandler(getActivity());
            // The handler must be attached before setComplete so band callbacks reach
            // pairingComplete and TimeSetComplete on this fragment.
            getWristBand().setActivityHandler(mHandler);
            mHandler.setComplete(this);
            IntentFilter syncIntent = new IntentFilter();
            syncIntent.addAction("com.youhong.ACTION_DATA_CONNECT_SYNC");
            syncIntent. addAction("com.upgrade.versonInfo");
            // Registered on the application context, so onDestroy must unregister it from the
            // application too.
            getActivity().getApplicationContext().registerReceiver(receiver, syncIntent);
            SharedPreferences ss = getActivity().getSharedPreferences("HEART_NOMAL", Context.MODE_PRIVATE);
            MyApplication.flag = ss.getBoolean("heart_boolean", false);
            MyApplication.syncBoolean = true;
            SharedPreferences preferences = getActivity().getSharedPreferences(
                    "bluetooth_info", Context.MODE_PRIVATE);
            bluetoothName = preferences.getString("bluetooth_device", "");
            // An empty address means nothing was paired yet; a connection is started only if the
            // band is not already connected.
            if (!TextUtils.isEmpty(address)){
                bluetoothDevice  = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(address);
                if (bluetoothDevice!=null&& !WristBandDevice.getInstance(getActivity()).isConnected()){
                    WristBandDevice.getInstance(getActivity()).connect(bluetoothDevice, false);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                // Request code 100 matches startActivityForResult in requestPermissions.
                if (resultCode == getActivity().RESULT_OK) {
                    if (data != null) {
                        String address = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                        bluetoothDevice = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(address);
                        if (bluetoothDevice != null) {
                            // Saving the address makes init reconnect to the same band the next
                            // time this fragment is created.
                            sp.edit().putString(deviceMac, address).commit();
                            WristBandDevice.getInstance(getActivity()).connect(bluetoothDevice, false);
                        }
                    }
                     // Shown on every RESULT_OK, even when no device extra came back.
                     Toast.makeText(getActivity(), getResources().getString(R.string.set_BingingSuccess),Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_back_btn:
                Intent intent = new Intent(getActivity(),MainActivity.class);
                startActivity(intent);
                // Persists the heart/normal flag so init can restore it into MyApplication.flag.
                SharedPreferences ss = getActivity().getSharedPreferences("HEART_NOMAL", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = ss.edit();
                editor.putBoolean("heart_boolean", MyApplication.flag);
                editor.commit();
                break;
            case R.id.select_heart_btn:
                // Heart mode passes Heart=true and flag=true; the normal button passes false for
                // both. The values are applied only once permissions are granted.
                requestPermissions(false, true, true);
                break;
            case R.id.select_normal_btn:
                requestPermissions(false, false, false);
                break;
            default:
                break;
        }
    }
    /**
     * Gets the number of days to request as the day difference between today and the stored user
     * time (or 2015-01-01), then starts the sync thread. For example, a 3-day gap requests 3 days,
     * a 45-day gap is cut to 29, and a gap of 0 or less requests 0.
     */
    private void syncData() {
        // Both the broadcast and TimeSetComplete reach this method, so this guard keeps a second
        // sync from starting while the first runs.
        if (MyApplication.isSync) return; // a sync is already running
        forLoadingProgress();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                "DateTime", Context.MODE_PRIVATE);
        String mTime = sharedPreferences.getString("user_time", "");
        String time2 = "2015-01-01";
        if (!"".equals(mTime)) {
            time2 = mTime;
            // The stored value must have at least three dash-separated parts; fewer would throw on
            // the array access.
            String s[] = mTime.split("-");
            String[] date = {s[0], s[1], s[2]};
            SQLiteDatabase db = new SaveDataBase.SaveDateBaseHelp(
                    getActivity()).getWritableDatabase();
            db.close();
        }
        SharedPreferences sharedPreferences1 = getActivity()
                .getSharedPreferences("bluetooth_info", Context.MODE_PRIVATE);
        bluetooth_name = sharedPreferences1
                .getString("bluetooth_device", "");
        // 判断是否是同一个计步器，如果不是删除步数表
        if (!bluetoothName.equals(bluetooth_name)) {
            bluetoothName = bluetooth_name;
            SQLiteDatabase db = new SaveDataBase.SaveDateBaseHelp(
                    getActivity()).getWritableDatabase();
            db.delete("db_pedometer_info", null, null);
            db.close();
            // A different band gets the full range again, which the cap below reduces to 29 days.
            time2 = "2015-01-01";
        }

        String nowdate = CalendarUtil.getNowTime("yyyy-MM-dd");
        // getTwoDay returns a string, so a non-numeric result would throw NumberFormatException
        // here.
        int times = Integer.valueOf(CalendarUtil.getTwoDay(nowdate, time2));
        LogUtils.i("start ================" + times);
        if (times > 0) {
            if (times >= 30) {
                times = 29;
            }
            MyApplication.saveDataTimes = times;
            ResolveData.syncDataThread((byte) 0x43, getActivity());
            MyApplication.isSync = true;
            // The date list is built from the capped count, so it matches the number of days asked
            // of the band.
            MyApplication.list = CalendarUtil.getDatelist(MyApplication.saveDataTimes);
            for (String l : MyApplication.list) {
                LogUtils.e("APP", "时间集合:====" + l);
            }
        } else {
            MyApplication.isSync = true;
            MyApplication.saveDataTimes = 0;
            ResolveData.syncDataThread((byte) 0x43, getActivity());
            MyApplication.list = CalendarUtil.getDatelist(MyApplication.saveDataTimes);
        }
    }

    // 1: days are still missing, re-arm the timer and request them again; 0: stop and hide the progress
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // mTimer is set by timersync, so this handler only works once a timer has been
                    // armed.
                    mTimer.cancel();
                    // A new Timer is needed because a cancelled Timer cannot schedule again.
                    timersync();
                    getWristBand().WriteSomedayData(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND,MyApplication.mDevice, (byte) 0x43,(byte)MyApplication.saveDataTimes);
                    break;
                case 0:
                    mTimer.cancel();
                    MyApplication.CloseLoadingProgress();
                    break;
            }
        }
    };

    /**
     * One-shot check 115 seconds later: compares today with the saved "date" value and posts 1 if
     * days are still missing, otherwise 0.
     */
    private void timersync() {
        mTimer = new Timer();
        TimerTask timerTask3 = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                // A detached fragment has no activity to read the database with, so the check just
                // stops.
                if (getActivity() == null) {
                    message.what = 0;
                    handler.sendMessage(message);
                } else {
                    String now = CalendarUtil.getNowTime("yyyy-MM-dd");
                    String old = SaveDataBase.getSaveDate(getActivity(),
                            "date", "2015-01-01");
                    int times = Integer
                            .valueOf(CalendarUtil.getTwoDay(now, old));
                    Log.i("APP", "timerSync  " + times);
                    if (times > 0) {
                        message.what = 1;
                    } else {
                        message.what = 0;
                    }
                    handler.sendMessage(message);
                }
            }
        };
        mTimer.schedule(timerTask3, 115000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.isActivityTab = true;
        try {
            getActivity().getApplication().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a 16-byte packet: a leading 0x01, then year, month, day, hour, minute and second as
     * BCD bytes, zero padding, and a sum byte. For 09:07:30 the hour, minute and second bytes are
     * 0x09, 0x07 and 0x30.
     */
    public void sendTime() {
        byte command[] = new byte[16];
        String nowtime = getformatTime();
        command[0] = 0x01;
        // The substrings match the "yy-MM-dd HH:mm:ss" layout: each field is two digits with one
        // separator between fields, so the offsets step by three.
        command[1] = (byte) getBcd(nowtime.substring(0, 2));
        command[2] = (byte) getBcd(nowtime.substring(3, 5));
        command[3] = (byte) getBcd(nowtime.substring(6, 8));
        command[4] = (byte) getBcd(nowtime.substring(9, 11));
        command[5] = (byte) getBcd(nowtime.substring(12, 14));
        command[6] = (byte) getBcd(nowtime.substring(15));
        // last byte is the checksum of the first fifteen
        for (int i = 0; i < 15; i++) {
            // Byte additions wrap modulo 256, so the sum always fits; bytes 7 to 14 are zero and
            // add nothing.
            command[15] += command[i];
        }
        WristBandDevice.getInstance(getActivity()).writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND,command);
    }

    // reads the decimal digits as hex, which gives their BCD byte
    public int getBcd(String time) {
        // For example "45" parses to 0x45, that is 69; input with non-hex characters would throw
        // NumberFormatException.
        return Integer.parseInt(time, 16);
    }

    public String getformatTime() {
        // Two-digit year, so only the last two digits reach the band.
        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        Date date = new Date();
        return format.format(date);
    }

    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // getAction() is called again here rather than using action; either one throws if the
            // intent has no action.
            if (intent.getAction()
                    .equals("com.youhong.ACTION_DATA_CONNECT_SYNC")) {
                LogUtils.i("===广播弹出对话框====");
                // The clock is sent before the data request, then the sync time is recorded.
                sendTime();
                syncData();
                time = CalendarUtil.getNowTime("HH:mm");
            }else if(action.equals("com.upgrade.versonInfo")){
                // Needs an attached activity; a broadcast arriving after detachment would fail on
                // getActivity() or getResources().
                new com.valmetix.life.widget.AlertDialog(getActivity())
                        .builder()
                        .setMsg(getResources().getString(R.string.verson_update))
                        .setPositiveButton(getResources().getString(R.string.alert_dialog_yes), new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                WristBandDevice.getInstance(getActivity()).writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, 71);
                            }
                        }).show();
            }
        }
    }
    @Override
    public void onConnect() {
    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void complete() {

    }

    @Override
    public void pairingComplete() {
        // The flag is saved before finish so the chosen mode survives the activity closing.
        SharedPreferences ss = getActivity().getSharedPreferences("HEART_NOMAL", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ss.edit();
        editor.putBoolean("heart_boolean", MyApplication.flag);
        editor.commit();
        getActivity().finish();
    }

    @Override
    public void TimeSetComplete() {
        // A second entry into the sync besides the broadcast; the isSync guard in syncData stops
        // them from overlapping.
        GuideActivity.time = CalendarUtil.getNowTime("HH:mm");
        syncData();
    }

    /**
     * The three flags are only carried through to the grant branch or back into a retry, so a
     * denied request changes no static state.
     */
    private void requestPermissions(final boolean isAddE3, final boolean Heart, final boolean flag) {
        RxPermissions rxPermission = new RxPermissions(this);
        // requestEachCombined emits a single Permission for all four, granted only if every one is
        // granted.
        rxPermission
                .requestEachCombined(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (permission.granted) {
                            // All dangerous permissions in the list have been authorized.
                            addE3 = isAddE3;
                            isHeart=Heart;
                            MyApplication.flag=flag;
                            Intent intent = new Intent(getActivity(), DeviceListActivity.class);
                            // The result comes back to onActivityResult under code 100.
                            startActivityForResult(intent, 100);

                        } else if (permission.shouldShowRequestPermissionRationale){
                            // At least one permission is denied and should be asked again.
                            showNeedPermission(isAddE3, Heart, flag);
                        } else {
                            // At least one denied permission with  ask never again.
                            // Need to go to the settings.
                            showToEnable();
                        }
                    }
                });
    }

    /**
     * Not cancelable, so the user must pick; retrying calls requestPermissions again with the same
     * flags and can loop as long as the user keeps denying.
     */
    private void showNeedPermission(final boolean isAddE3, final boolean Heart, final boolean flag) {
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext()).setCancelable(false)
                .setTitle(getString(R.string.permission_requierd))
                .setMessage(String.format(getString(R.string.permisson_neverask), "Gps"))
                .setPositiveButton(getString(R.string.require_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(isAddE3, Heart, flag);
                    }
                })
                .setNegativeButton(getString(R.string.require_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        alertDialog.show();
    }

    private void showToEnable() {
        // Sends the user to this app's system settings page, built from a package: URI, because
        // the system no longer shows the permission prompt.
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext()).setCancelable(false)
                .setTitle(R.string.Enable_Access_title)
                .setMessage(R.string.access_content)
                .setPositiveButton(R.string.access_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getContext().getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.access_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        alertDialog.show();
    }
}
