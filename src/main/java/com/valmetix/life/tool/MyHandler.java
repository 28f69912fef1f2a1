/*
 * Turns numbered Message codes from the wristband layer into toasts, shared state on
 * MyApplication, further device writes and listener calls. handleMessage switches on msg.what,
 * reads any Bundle payload, and usually queues the work with post so it runs later on this
 * handler's own looper, while a few cases act at once. Three single-slot listeners (time history,
 * heart bytes, sync completion) are filled through their setters, and each case skips its listener
 * while it is null. A disconnect code clears the connection state and tries to reconnect to the
 * saved address three seconds later.
 */
package com.valmetix.life.tool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.valmetix.life.R;
import com.valmetix.life.calendar.CalendarUtil;
import com.valmetix.life.entiy.Constant;
import com.valmetix.life.fragment.SettingEquiFragment;
import com.valmetix.life.gr.GRSyncService;
import com.valmetix.life.myapplication.MyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MyHandler extends Handler {
    /**
     * Used for strings, shared preferences, broadcasts and the WristBandDevice singleton, so it
     * must stay valid for as long as messages can arrive.
     */
    private Context context;

    public MyHandler(Context mcContext) {
        context = mcContext;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Codes without a case, such as 5 or 8, fall through and are ignored.
        switch (msg.what) {
            // Connect event: it marks the link as up, shows a toast, and saves the device address
            // if it changed.
            case 3:
                post(new Runnable() {
                    @Override
                    public void run() {
                        MyApplication.isBluetoothConnection = true;
                        Toast.makeText(MyApplication.getInstance(), context.getString(R.string.already_connected),
                                Toast.LENGTH_SHORT).show();

                        if (MyApplication.mDevice != null) {
                            String address = MyApplication.mDevice.getAddress();
                            // The comparison ignores case, so "AA:BB" and "aa:bb" count as the
                            // same device. Only a real change rewrites the saved address and
                            // resets the saved sync date.
                            if (!MyApplication.deviceAddress.equalsIgnoreCase(address)) {
                                SaveDataBase.saveUserInfo(MyApplication.getInstance(), "deviceAddrass", address);
                                MyApplication.deviceAddress = address;
                                SaveDataBase.saveUserInfo(MyApplication.getInstance(), "date", "2015-01-01");
                            }
                        }

                        // Runs last, after the address bookkeeping. The write goes to the same
                        // service and characteristic pair used by case 39.
                        WristBandDevice.getInstance(context).writeDataToPedometer(Constant.UUID_RESUME_SERVICE,
                                Constant.UUID_PHOTO_SEND, 39);
                    }
                });
                break;
            case 39:
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The three values are written in this order, each as its own call on the
                        // singleton.
                        WristBandDevice.getInstance(context).writeDataToPedometer(Constant.UUID_RESUME_SERVICE,
                                Constant.UUID_PHOTO_SEND, 1);
                        WristBandDevice.getInstance(context).writeDataToPedometer(Constant.UUID_RESUME_SERVICE,
                                Constant.UUID_PHOTO_SEND, 79);
                        WristBandDevice.getInstance(context).writeDataToPedometer(Constant.UUID_RESUME_SERVICE,
                                Constant.UUID_PHOTO_SEND, 75);

                    }
                });
                break;
            // The queued runnable is empty, so this code has no visible effect.
            case 1:
                post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;

            case 2:
                // Whichever progress indicator matches the current screen is closed at once,
                // before the delayed reconnect below.
                if (!MyApplication.isActivityTab) {
                    MyApplication.CloseLoadingProgress();
                } else {
                    MyApplication.CloseProgress();
                }

                Toast.makeText(context, "device disconnected", Toast.LENGTH_SHORT).show();

                // The delay of 3000 ms runs on this handler. The shared connection state is
                // cleared only when the runnable fires, not when the toast appears.
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        MyApplication.isBluetoothConnection = false;
                        MyApplication.mDevice = null;
                        // The MAC address is read from private preferences with an empty default.
                        // The adapter then resolves it to a device object for the reconnect call.
                        String address = context.getSharedPreferences("jstyle_ad269", Context.MODE_PRIVATE)
                                .getString("macAddress", "");
                        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                        if (device != null) {
                            WristBandDevice.getInstance(context).isConnected();
                            WristBandDevice.getInstance(context).connect(device, false);
                        }

                    }
                }, 3000);


                break;
            case 6:
                // The value is read once outside the runnable and captured as final. A missing key
                // gives 0, which matches neither range below.
                final int n = msg.getData().getInt("HOME_GOALD", 0);
                Log.i("APP", "n = " + n);

                post(new Runnable() {
                    @Override
                    public void run() {
                        // Both bounds are exclusive. For example, n = 150 takes this branch, n =
                        // 250 takes the next one, and n = 100 or n = 200 does nothing.
                        if (n > 100 && n < 200) {
                            // The pairing callback fires outside the tab screen and the normal
                            // completion callback fires inside it, each only when a listener is
                            // set.
                            if (!MyApplication.isActivityTab) {
                                MyApplication.CloseLoadingProgress();
                                if (syncComplete != null) {
                                    syncComplete.pairingComplete();
                                }
                            } else {
                                MyApplication.CloseProgress();
                                if (syncComplete != null) {
                                    syncComplete.complete();
                                }
                            }
                            MyApplication.isSync = false ;
                            syncToGiftRunners();
                            Calendar cal = Calendar.getInstance();
                            // Today's date is formatted as yyyy-MM-dd, for example "2024-03-07".
                            // It is saved under "user_time", and the split pieces give year [0],
                            // month [1] and day [2] for the message.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            String date = sdf.format(cal.getTime());
                            String[] timeStr = date.split("-");
                            context.getSharedPreferences("DateTime", Context.MODE_PRIVATE).edit().putString("user_time", date).commit();
                            if (MyApplication.isSync) {
                                Toast.makeText(MyApplication.getInstance(),
                                        context.getResources().getString(R.string.bluetooth_updateDataNow) + " "
                                                + CalendarUtil.getCurrentMay(Integer.valueOf(timeStr[1]))
                                                + clearZero(timeStr[2]) + ","
                                                + timeStr[0],
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        if (n > 200) {
                            if (MyApplication.isSync) {
                                Toast.makeText(MyApplication.getInstance(),
                                        context.getResources().getString(R.string.bluetooth_updateDataNow) + " "
                                                + MyApplication.dateStr,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                });

                break;

            // ECG Real-time data
            case 99:
                // The payload is read as a Serializable byte array. It is handed on at once rather
                // than posted, so the listener runs inside handleMessage.
                byte[] dataBuff = (byte[]) msg.getData().getSerializable("HEART_RATE");
                LogUtils.i("====into 9999======");
                if (heartCallback != null) {
                    heartCallback.send(dataBuff);
                }
                break;
            // Sport Mode Setting Goald
            case 7:
                // Element 0 holds the goal mode and element 1 holds the goal value, both as
                // decimal strings.
                final ArrayList<String> list2 = msg.getData().getStringArrayList("SETTING_GOALD");
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-numeric element is caught here and skips the rest, including the
                        // broadcast. A list with only one element would fail on get(1) instead.
                        try {
                            if (list2 == null || list2.size() == 0) {
                                return;
                            }
                            int goalMode = Integer.valueOf(list2.get(0));
                            switch (goalMode) {
                                case 0://Steps
                                    LogUtils.i("====步数===");
                                    MyApplication.sportStep = Integer.valueOf(list2.get(1));
                                    MyApplication.stepGoal = true;
                                    MyApplication.distanceGoal = false;
                                    MyApplication.caloriesGoal = false;
                                    break;
                                case 1://distance
                                    // In the USA setting the value is scaled by 0.621 and
                                    // truncated, so 10 becomes 6.
                                    if (MyApplication.USA) {
                                        MyApplication.sportDistance = (int) (Integer.valueOf(list2.get(1)) * 0.621);
                                    } else {
                                        MyApplication.sportDistance = Integer.valueOf(list2.get(1));
                                    }

                                    MyApplication.stepGoal = false;
                                    MyApplication.distanceGoal = true;
                                    MyApplication.caloriesGoal = false;
                                    LogUtils.i("====距离===");
                                    break;
                                case 2://calories
                                    MyApplication.sportCalories = Integer.valueOf(list2.get(1));
                                    LogUtils.i("====卡路里===");
                                    MyApplication.stepGoal = false;
                                    MyApplication.distanceGoal = false;
                                    MyApplication.caloriesGoal = true;
                                    break;
                            }
                            // The raw value from element 1 is stored, not the scaled distance. A
                            // mode other than 0, 1 or 2 leaves the three goal flags unchanged but
                            // still reaches this line and the broadcast.
                            TransmitData.dataGoal = Integer.valueOf(list2.get(1));
                            LogUtils.e("Goal==" + TransmitData.dataGoal);
                            Intent setting_goald_intent = new Intent("com.youhong.ACTION_DATA_CONNECT_SYNC");
                            context.sendBroadcast(setting_goald_intent);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;

            case 9:
                Toast.makeText(MyApplication.getInstance(), R.string.userinfo_save, Toast.LENGTH_SHORT).show();
                break;
            case 10:
                // The toast appears only when syncBoolean is false.
                if (!MyApplication.syncBoolean) {
                    Toast.makeText(MyApplication.getInstance(), R.string.set_timeSuccess, Toast.LENGTH_LONG).show();
                }
                if (syncComplete != null) {
                    // The manual flag is used once and then reset, so only the next time-set event
                    // skips TimeSetComplete.
                    if (SettingEquiFragment.isManuSetTime) {//是手动刷新时间的
                        SettingEquiFragment.isManuSetTime = false;
                    } else {
                        syncComplete.TimeSetComplete();
                    }
                }
                break;
            //设置设备蓝牙名字成功
            case 11:
                Toast.makeText(MyApplication.getInstance(), "Set Device Name Successfully!", Toast.LENGTH_LONG).show();

                break;
            //设置设备提醒成功
            case 13:
                Toast.makeText(MyApplication.getInstance(), R.string.set_remindSuccess, Toast.LENGTH_LONG).show();

                break;
            case 14:
                Toast.makeText(MyApplication.getInstance(), R.string.set_clockSuccess, Toast.LENGTH_LONG).show();

                break;
            case 101:
                Toast.makeText(MyApplication.getInstance(), R.string.setting_tko_target, Toast.LENGTH_LONG).show();
                break;
            /*****心率有变更********/
            case 96:

                // The list is captured by the runnable below and read only when that runnable
                // runs.
                ArrayList<String> list = msg.getData().getStringArrayList("HISTORY_RATE");
                StringBuffer stringBuffer = new StringBuffer();
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The record needs elements 0 to 5. The month text from element 1 must
                            // be non-empty, since it is spliced into the label.
                            if (list.size() != 0 && list.get(5) != null && list.get(1) != null && list.get(2) != null && !TextUtils.isEmpty(CalendarUtil.getCurrentMay(Integer.parseInt(list.get(1)))) && list.get(3) != null && list.get(4) != null) { //此处加判断防止空的奔溃
                                int second = Integer.valueOf(list.get(5));
                                LogUtils.i("秒值" + second);
                                // The label is built as element 3, a colon, element 4, the month
                                // text, element 2, a comma, then element 0. For example, "08",
                                // "30", month 3, "7", "2024" give "08:30" + month text + "7,2024".
                                String newDay = list.get(3) + ":" + list.get(4) + CalendarUtil.getCurrentMay(Integer.parseInt(list.get(1))) + list.get(2) + "," + list.get(0);
                                MyApplication.heartPastHeart.add(newDay);
                            }

                            // This check does not depend on the label check above, so heartNumber
                            // and heartPastHeart can grow to different lengths.
                            if (list.size() != 0 && list.get(6) != null && !TextUtils.isEmpty(CalendarUtil.getCurrentMay(Integer.parseInt(list.get(1)))))
                            {
                            int heartRate = Integer.valueOf(list.get(6));
                            LogUtils.i("过去心率值" + heartRate);
                            MyApplication.heartNumber.add(heartRate);}
                        }catch(NumberFormatException e)

                        {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            /******历史纪录时间********/
            case 4:
                // As with case 99, the list goes straight to the listener without posting.
                ArrayList<String> list1 = msg.getData().getStringArrayList("HOME_TIMES");
                LogUtils.i("====into jishi======");
                if (timeCallback != null) {
                    timeCallback.set(list1);
                }
                break;
        }
    }

    /**
     * A single listener slot. Each setter call replaces the previous listener, and null turns the
     * forwarding off.
     */
    private RealTimeCallback timeCallback;

    public void setCallback(RealTimeCallback callback) {
        timeCallback = callback;
    }

    public interface RealTimeCallback {
        void set(ArrayList<String> list);

    }

    public interface SyncComplete {

        void complete();

        void pairingComplete();

        void TimeSetComplete();

    }

    /**
     * Gets the raw bytes from case 99. It is replaced by sendCallback.
     */
    private HeartInterface heartCallback;

    public void sendCallback(HeartInterface callback) {
        heartCallback = callback;
    }

    public interface HeartInterface {

        void send(byte[] s);

    }

    /**
     * Gets the completion callbacks from cases 6 and 10. It is replaced by setComplete.
     */
    private SyncComplete syncComplete;

    public void setComplete(SyncComplete syncComplete) {
        this.syncComplete = syncComplete;
    }

    private void startRealMode() {
        // Builds a 16-byte frame whose first and last bytes are 0x09, with every byte in between
        // left at 0.
        byte[] temp = new byte[16];
        temp[0] = (byte) 0x09;
        temp[16 - 1] = temp[0];
        WristBandDevice.getInstance(context).writeDataToPedometer(Constant.UUID_RESUME_SERVICE,
                Constant.UUID_PHOTO_SEND, temp);
    }

    /**
     * Drops zeros only when the number is below 10, so "07" becomes "7" and "17" stays as it is. A
     * non-numeric string throws NumberFormatException from Integer.valueOf.
     */
    public String clearZero(String i) {
        StringBuffer buffer = new StringBuffer();
        // 转型
        String ss = i;

        if (Integer.valueOf(i) < 10) {
            ss = ss.replace("0", "");
        }
        buffer.append(ss);
        return buffer.toString();

    }

    private void syncToGiftRunners() {
        // Starts the service with an explicit Intent. Repeated calls are sent to the service again
        // rather than creating a second one.
        Intent intent = new Intent(context, GRSyncService.class);
        context.startService(intent);
    }
}
