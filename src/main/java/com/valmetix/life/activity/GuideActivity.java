/*
 * Lets the user pick a wristband type, obtains location and Bluetooth permissions, opens
 * DeviceListActivity and connects to the device it returns, saving its MAC address for the launch
 * screen. Once the band is connected, a sync broadcast or the TimeSetComplete callback drives
 * sendTime and syncData. These push the phone clock and then start a data request whose day count
 * is capped at 29. State is shared through static fields here and in MyApplication (flag, isSync,
 * saveDataTimes, list, progress views), so the order matters: init must register the handler and
 * receiver before callbacks arrive. The isSync guard in syncData stops a second request from
 * starting while the flag is set.
 */
package com.valmetix.life.activity;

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
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valmetix.life.R;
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

@SuppressWarnings("unused")
public class GuideActivity extends AppCompatActivity implements View.OnClickListener, InewAgreementListener, MyHandler.SyncComplete {

    private static final String EXTRA_URI = "uri";

    private Button guideHbtn;
    private Button guideNbtn;
    private Button addBtn;
    private Button bt_download;
    private BluetoothDevice bluetoothDevice;

    private ImageView backBtn;
    private RelativeLayout progressLayout;
    private BluetoothAdapter mAdapter;
    /**
     * Static, so the handler created in init is the one given to the wristband singleton; each new
     * instance of this screen replaces it.
     */
    private static MyHandler mHandler;
    private String bluetooth_name = "";
    /**
     * Clock time as HH:mm of the last sync started from this screen; written by the receiver and
     * by TimeSetComplete.
     */
    public static String time;
    /**
     * Device name last seen by syncData; when the stored name differs from it, the pedometer table
     * is cleared before syncing.
     */
    public static String bluetoothName = "";
    private Timer mTimer;
    private UpGradeDailog upGradeDailog;
    private String mFilePath;
    private Uri mFileStreamUri;
    private int mFileType;
    private URL url;
    private int mFileTypeTmp = 4;
    private Handler handler1 = new Handler();
    private int progressNumber = 0;


    /**
     * Each call first runs the two-argument getInstance with this activity in both positions, then
     * returns what the one-argument form yields.
     */
    private WristBandDevice getWristBand() {
        WristBandDevice.getInstance(this, this);
        return WristBandDevice.getInstance(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_device);
        init();
    }

    /**
     * Hands this screen's progress overlay and buttons to MyApplication's static fields before
     * asking it to show the loading progress; CloseLoadingProgress in the handler hides it again.
     */
    private void forLoadingProgress() {
        MyApplication.selectProgressLayout = (RelativeLayout) findViewById(R.id.ll_con_pb);
        MyApplication.guideBackBtn = backBtn;
        MyApplication.guideHeartBtn = guideHbtn;
        MyApplication.guideNormalBtn = guideNbtn;
        MyApplication.ShowLoadingProgress();
    }

    /**
     * Same preference file and key that LoadingActivity reads at launch; a non-empty MAC there
     * sends the user straight to MainActivity instead of this screen.
     */
    private SharedPreferences sp;
    private String spName = "jstyle_ad269";
    private String deviceMac = "macAddress";

    /**
     * Band type chosen by the user, written only after the permission request is granted.
     */
    public static boolean isHeart = false;
    public static boolean addE3 = false;

    private void init() {
        sp = getSharedPreferences(spName, Context.MODE_PRIVATE);
        sp.getString(deviceMac, "");
        // 蓝牙未能打开时不再继续初始化
        if (!MyApplication.openBluetooth())
            return;

        // 获取蓝牙适配器实例
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = bluetoothManager.getAdapter();

        IntentFilter homeFilter = new IntentFilter();
        receiver = new MyBroadcastReceiver();

        guideHbtn = (Button) findViewById(R.id.select_heart_btn);
        guideHbtn.setOnClickListener(this);
        guideNbtn = (Button) findViewById(R.id.select_normal_btn);
        guideNbtn.setOnClickListener(this);

        backBtn = (ImageView) findViewById(R.id.select_back_btn);
        backBtn.setOnClickListener(this);

        // setComplete registers this activity as the MyHandler.SyncComplete target, so its
        // callbacks below arrive through the handler given to the wristband.
        mHandler = new MyHandler(this);
        getWristBand().setActivityHandler(mHandler);
        mHandler.setComplete(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.youhong.ACTION_DATA_CONNECT_SYNC");
        filter.addAction("com.upgrade.versonInfo");
        // Registered on the application context, so onDestroy unregisters through the application
        // too; otherwise the receiver would outlive this screen.
        getApplicationContext().registerReceiver(receiver, filter);
        // Restores the band type saved by the back button or pairingComplete; false when nothing
        // has been saved yet.
        MyApplication.flag = getSharedPreferences("HEART_NOMAL",
                MODE_PRIVATE).getBoolean("heart_boolean", false);
        MyApplication.syncBoolean = true;
        // 接受扫描到指定蓝牙的信息
        bluetoothName = getSharedPreferences("bluetooth_info", Context.MODE_PRIVATE).getString("bluetooth_device", "");

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DeviceListActivity.class的返回值,来连接选中蓝牙
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    // When the DeviceListActivity return, with the selected device
                    // address
                    if (data != null) {
                        String deviceAddress = data
                                .getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Get the BLuetoothDevice object

                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager
                                .getAdapter();

                        // getRemoteDevice throws for a malformed address; the MAC is committed
                        // before connecting, so the next launch goes to MainActivity.
                        bluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);
                        if (bluetoothDevice != null) {
                            sp.edit().putString(deviceMac, deviceAddress)
                                    .commit();
                            // 连接蓝牙
                            WristBandDevice.getInstance(GuideActivity.this).connect(
                                    bluetoothDevice, false);
                        }
                    }
                    Toast.makeText(this, getResources().getString(R.string.set_BingingSuccess), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.select_back_btn:
                Intent intent1 = new Intent(GuideActivity.this, MainActivity.class);
                startActivity(intent1);
                // Persists MyApplication.flag so init and later launches read back the same band
                // type.
                SharedPreferences ss = getSharedPreferences("HEART_NOMAL", MODE_PRIVATE);
                SharedPreferences.Editor editor1 = ss.edit();
                editor1.putBoolean("heart_boolean", MyApplication.flag);
                editor1.commit();
                finish();
                break;
            // 心率手环
            case R.id.select_heart_btn:
                // Heart button passes true for isHeart and flag; the normal button below passes
                // false for both, and neither sets addE3.
                requestPermissions(false, true, true);
                break;


            case R.id.select_normal_btn:
                requestPermissions(false, false, false);
                break;

            default:
                break;
        }
    }

    private void syncData() {
        if (MyApplication.isSync) return; // a sync is already running
        //显示同步进度条
        forLoadingProgress();
        //需要从本地读取同步时间并进行记录
        SharedPreferences spDateTime = getSharedPreferences("DateTime", Context.MODE_PRIVATE);
        // An empty value means no earlier sync, so the fixed default start date is used and the
        // large day count that results is capped below.
        String user_time = spDateTime.getString("user_time", "");
        // This local shadows the static field time, so the static value is not changed here.
        String time;
        if ("".equals(user_time)) {
            time = "2015-01-01";
        } else {
            time = user_time;
            // Requires user_time to have at least three dash-separated parts, as in yyyy-MM-dd;
            // fewer makes the index 2 access throw.
            String[] currentDateTime = user_time.split("-");
            SQLiteDatabase sql = new SaveDataBase.SaveDateBaseHelp(GuideActivity.this).getWritableDatabase();
            String[] newDate = {currentDateTime[0], currentDateTime[1], currentDateTime[2]};
            sql.close();
        }
        //接收扫描到的蓝牙设备的名字
        bluetooth_name = getSharedPreferences("bluetooth_info", Context.MODE_PRIVATE).getString("bluetooth_device", "");


        // A different band name deletes the old pedometer rows and resets the start date, so the
        // new band's history is requested from the default date.
        if (!bluetoothName.equals(bluetooth_name)) {
            bluetoothName = bluetooth_name;
            SQLiteDatabase sql = new SaveDataBase.SaveDateBaseHelp(GuideActivity.this).getWritableDatabase();
            sql.delete("db_pedometer_info", null, null);
            sql.close();
            time = "2015-01-01";
        }
        // Days from the start date to today; e.g. a result of 45 is capped to 29, while 0 or less
        // takes the else branch with saveDataTimes set to 0.
        int days = Integer.valueOf(CalendarUtil.getTwoDay(CalendarUtil.getNowTime("yyyy-MM-dd"), time));
        LogUtils.i("start ================" + days);
        if (days > 0) {
            if (days >= 30) {
                days = 29;
            }
            // saveDataTimes is later cast to a byte for the band request in the handler, and the
            // cap keeps it well inside byte range.
            MyApplication.saveDataTimes = days;
            //同步天数据
            ResolveData.syncDataThread((byte) 0x43, GuideActivity.this);
            // In this branch isSync is set after the sync thread starts, in the other before it;
            // nothing in this class clears it.
            MyApplication.isSync = true;
            // The date list is built from the same capped count, so it matches the number of days
            // requested.
            MyApplication.list = CalendarUtil.getDatelist(MyApplication.saveDataTimes);
            for (String t : MyApplication.list) {
                LogUtils.e("APP", "时间集合:====" + t);
            }
        } else {
            MyApplication.isSync = true;
            MyApplication.saveDataTimes = 0;
            ResolveData.syncDataThread((byte) 0x43, GuideActivity.this);
            MyApplication.list = CalendarUtil.getDatelist(MyApplication.saveDataTimes);
        }
    }

    /**
     * One-shot check: compares today with the saved date and posts what 1 (days remain) or 0
     * (none) to the handler, which runs on the main thread.
     */
    private void timersync() {
        mTimer = new Timer();
        TimerTask task3 = new TimerTask() {

            @Override
            public void run() {
                Message msg = new Message();

                int days = 0;
                days = Integer.valueOf(CalendarUtil.getTwoDay(CalendarUtil.getNowTime("yyyy-MM-dd"), SaveDataBase.getSaveDate(GuideActivity.this, "date", "2015-01-01")));
                if (days > 0) {
                    msg.what = 1;

                } else {
                    msg.what = 0;
                }


                handler.sendMessage(msg);
            }
        };
        // Runs once after 115 seconds; repeating comes only from case 1 in the handler calling
        // timersync again.
        mTimer.schedule(task3, 115 * 1000);
    }

    /**
     * Created with the field initializers on the main thread, so timer results arrive there. Case
     * 1 cancels the old timer before timersync replaces mTimer, then asks the band again for
     * saveDataTimes days.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mTimer.cancel();
                    MyApplication.CloseLoadingProgress();
                    break;
                case 1:
                    mTimer.cancel();
                    timersync();
                    getWristBand().WriteSomedayData(
                            Constant.UUID_RESUME_SERVICE,
                            Constant.UUID_PHOTO_SEND, MyApplication.mDevice,
                            (byte) 0x43, (byte) MyApplication.saveDataTimes);
                    break;


                default:
                    break;
            }
        }
    };


    private MyBroadcastReceiver receiver;

    //接收同步和版本升级的广播并作出相应的反应
    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Sync only starts while the band is connected: the clock is sent first, then
            // syncData, then the start time is recorded.
            if (intent.getAction().equals("com.youhong.ACTION_DATA_CONNECT_SYNC")) {
                LogUtils.i("===广播弹出对话框====");
                if (WristBandDevice.getInstance(GuideActivity.this).isConnected()) {
                    sendTime();
                    syncData();
                    time = CalendarUtil.getNowTime("HH:mm");
                }
            } else if (action.equals("com.upgrade.versonInfo")) {
                // Confirming sends the value 71 to the band through writeDataToPedometer; the
                // dialog has no other action.
                new com.valmetix.life.widget.AlertDialog(GuideActivity.this).builder().setMsg(getResources().getString(R.string.verson_update))
                        .setPositiveButton(getResources().getString(R.string.alert_dialog_yes), new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                WristBandDevice.getInstance(GuideActivity.this).writeDataToPedometer(Constant.UUID_RESUME_SERVICE,
                                        Constant.UUID_PHOTO_SEND, 71);
                            }
                        }).show();
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Catching any exception covers the case where init returned before the receiver was
        // created and registered.
        try {
            getApplication().unregisterReceiver(receiver);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }


    @Override
    public void onConnect() {


    }

    @Override
    public void onDisconnect() {

    }

    /**
     * Builds a 16-byte frame: byte 0 is 0x01, bytes 1 to 6 hold year, month, day, hour, minute and
     * second as BCD, bytes 7 to 14 stay zero, and byte 15 is the sum of bytes 0 to 14 kept to
     * eight bits.
     */
    public void sendTime() {

        byte[] time = new byte[16];
        String nowTimeStr = getformatTime();

        time[0] = (byte) 0x01;
        // Offsets follow the yy-MM-dd HH:mm:ss pattern: each field is two characters starting at
        // 0, 3, 6, 9, 12 and 15.
        time[1] = (byte) getBcd(nowTimeStr.substring(0, 2));
        time[2] = (byte) getBcd(nowTimeStr.substring(3, 5));
        time[3] = (byte) getBcd(nowTimeStr.substring(6, 8));
        time[4] = (byte) getBcd(nowTimeStr.substring(9, 11));
        time[5] = (byte) getBcd(nowTimeStr.substring(12, 14));
        time[6] = (byte) getBcd(nowTimeStr.substring(15));
        // The byte compound addition wraps modulo 256; e.g. bytes summing to 300 leave 44 in byte
        // 15.
        for (int i = 0; i < 15; i++) {
            time[15] += time[i];
        }
        WristBandDevice.getInstance(GuideActivity.this).writeDataToPedometer(
                Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, time);
    }

    /**
     * Reads two decimal digits as hex so each digit lands in its own nibble: "59" gives 0x59,
     * which is 89.
     */
    public int getBcd(String str) {
        return Integer.parseInt(str, 16);
    }

    public String getformatTime() {
        // Two-digit fields with fixed separators, which the substring offsets in sendTime depend
        // on.
        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        return format.format(new Date());
    }

    @Override
    public void complete() {
    }

    @Override
    public void pairingComplete() {
        // Same steps as the back button: opens MainActivity, saves the band type and closes this
        // screen.
        Intent intent1 = new Intent(GuideActivity.this, MainActivity.class);
        startActivity(intent1);
        SharedPreferences ss = getSharedPreferences("HEART_NOMAL", MODE_PRIVATE);
        SharedPreferences.Editor editor1 = ss.edit();
        editor1.putBoolean("heart_boolean", MyApplication.flag);
        editor1.commit();
        finish();
    }

    @Override
    public void TimeSetComplete() {
        // Records the current HH:mm and starts syncData, which returns at once if isSync is
        // already set.
        time = CalendarUtil.getNowTime("HH:mm");
        syncData();
    }

    /**
     * requestEachCombined emits one result for all four permissions: granted only when every one
     * is granted, rationale when any was denied without never-ask. The arguments reach the static
     * fields only on grant, and request code 100 is what onActivityResult checks.
     */
    private void requestPermissions(boolean isAddE3, boolean Heart, boolean flag) {
        RxPermissions rxPermission = new RxPermissions(this);
        rxPermission.requestEachCombined(
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_ADMIN")
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (permission.granted) {
                            // 用户已经同意该权限
                            GuideActivity.addE3 = isAddE3;
                            GuideActivity.isHeart = Heart;
                            MyApplication.flag = flag;
                            Intent intent = new Intent(GuideActivity.this,
                                    DeviceListActivity.class);
                            startActivityForResult(intent, 100);

                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                            showNeedPermission(isAddE3, Heart, flag);
                        } else {
                            // 用户拒绝了该权限，并且选中『不再询问』
                            showToEnable();
                        }
                    }
                });
    }

    private void showNeedPermission(boolean isAddE3, boolean Heart, boolean flag) {
        // Not cancelable, so the user must choose; retrying passes the same three arguments back
        // to requestPermissions.
        AlertDialog alertDialog = new AlertDialog.Builder(GuideActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.permission_requierd))
                .setMessage(String.format(getString(R.string.permisson_neverask), "Gps"))
                .setPositiveButton(getString(R.string.require_now), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GuideActivity.this.requestPermissions(isAddE3, Heart, flag);
                    }
                }).setNegativeButton(getString(R.string.require_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        alertDialog.show();
    }

    //提示用户去应用授权
    private void showToEnable() {
        // Used after a denial with never-ask, when the app can no longer prompt; the positive
        // button opens this app's system settings page through a package URI.
        AlertDialog alertDialog = new AlertDialog.Builder(GuideActivity.this)
                .setCancelable(false)
                .setTitle(R.string.Enable_Access_title)
                .setMessage(R.string.access_content)
                .setPositiveButton(R.string.access_now, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        GuideActivity.this.startActivity(intent);
                    }
                }).setNegativeButton(R.string.access_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        alertDialog.show();
    }
}
