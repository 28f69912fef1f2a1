/*
 * Shows and edits wristband settings. A region spinner switches between a 12-hour and a 24-hour
 * clock display and sets the global USA/EU flags, a device-name field takes a new name, and a time
 * button sends time-format frames over Bluetooth. Picking a region starts one of two ticker
 * threads; each posts a message once a second to mHandler, which formats the current time into
 * timeText. The static isUsaClock and the timeThread/timeThread2 fields are shared by the listener
 * and the tickers, and a ticker keeps running only while both match it. Every frame sent to the
 * device is 16 bytes with an additive checksum in its last byte.
 */
package com.valmetix.life.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetix.life.R;
import com.valmetix.life.entiy.Constant;
import com.valmetix.life.myapplication.MyApplication;
import com.valmetix.life.tool.TransmitData;
import com.valmetix.life.tool.WristBandDevice;
import com.valmetix.life.widget.AlertDialog;

public class SettingEquiFragment extends BaseFragment implements View.OnClickListener {
    private EditText deviceNameEt;
    /**
     * Set to true each time the time button sends its frames; it is static and public, and this
     * class never resets it.
     */
    public static boolean isManuSetTime = false;
    private TextView timeBtn, deviceBtn, timeText;
    private Spinner spinner;
    private String bluetooth_name = "";
    private ArrayAdapter<String> spinadapter;
    private final static int msgKey = 1;
    /**
     * Chooses which ticker runs; it is written by the spinner listener and read in every ticker
     * loop, so changing it makes the other ticker's loop condition fail.
     */
    private static boolean isUsaClock = false;
    private static String spinnerShowValue = "";
    /**
     * Region labels in display order; the listener compares menu[position] with the literal
     * strings, so the labels must stay exactly "USA" and "EU/ASIA".
     */
    private static String[] menu = null;
    private static final int getInfo = 2;
    //引入Handler机制，在里面处理具体的消息
    private Handler mHandler = new Handler() {
        // Runs on the thread whose Looper the Handler was bound to when it was built, so the
        // ticker threads never touch timeText directly. msgKey gives a 12-hour time with AM/PM
        // such as 02:05:09 PM, and getInfo gives the 24-hour 14:05:09.
        public void handleMessage(Message msg) {
            long sysTime = System.currentTimeMillis();
            CharSequence sysTimeStr;
            switch (msg.what) {
                case msgKey:
                     sysTimeStr = DateFormat.format("hh:mm:ss a MM-dd-yyyy", sysTime);
                    timeText.setText(sysTimeStr);
                    break;
                case getInfo:
                     sysTimeStr = DateFormat.format("HH:mm:ss MM-dd-yyyy", sysTime);
                    timeText.setText(sysTimeStr);
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_page_equipment, container, false);
        init(view);
        return view;
    }


    /**
     * The first menu entry is the region currently held in MyApplication.isEuAsia. The spinner
     * reports its initial selection, position 0, through onItemSelected, so building the view
     * keeps the current region and starts its matching clock.
     */
    private void init(View view) {
        timeText = (TextView) (view.findViewById(R.id.setting_time));
        deviceNameEt = (EditText) view.findViewById(R.id.setings_device_et);
        timeBtn = (TextView) view.findViewById(R.id.setting_time_btn);
        timeBtn.setOnClickListener(this);

        deviceBtn = (TextView) view.findViewById(R.id.settings_device_btn);
        deviceBtn.setOnClickListener(this);

        //将可选内容与ArrayAdapter连接起来
        if (!MyApplication.isEuAsia) {
            menu = new String[2];
            menu[0] = "USA";
            menu[1] = "EU/ASIA";
        } else {
            menu = new String[2];
            menu[0] = "EU/ASIA";
            menu[1] = "USA";
        }
        spinner = (Spinner) view.findViewById(R.id.settings_spinner);
        spinadapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, menu);
        //设置下拉列表的风格
        spinadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //将adapter 添加到spinner中
        spinner.setAdapter(spinadapter);
        spinner.setOnItemSelectedListener(new SpinnerSelectListener());
        spinner.setVisibility(View.VISIBLE);
        // The Bluetooth address read here is read again in show() before a reconnect.
        SharedPreferences shared = getActivity().getSharedPreferences("bluetooth_info", Context.MODE_PRIVATE);
        bluetooth_name = shared.getString("bluetooth_device", "");
        // These global flags are set again every time the view is built.
        MyApplication.syncBoolean = false;
        MyApplication.setNameBoolean = true;


    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The region is stored in the activity's own preferences under "textusa", not in the
        // bluetooth_info file.
        SharedPreferences read = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = read.edit();
        editor.putBoolean("textusa", MyApplication.isEuAsia);
        editor.commit();
        // Each ticker loops only while its field still refers to it, so clearing both fields makes
        // a running ticker stop after its current one-second sleep.
        timeThread = null; // the clocks end with the view
        timeThread2 = null;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_device_btn:
                // getWordCount must give 1 to 14 units. "Band01" counts 6 and passes, while 8
                // characters outside code points 1–254 count 16 and get the toast.
                if (getWordCount(deviceNameEt.getText().toString()) > 14 || "".equals(deviceNameEt.getText().toString()) || getWordCount(deviceNameEt.getText().toString()) == 0) {
                    Toast.makeText(getActivity(), R.string.set_IDValue, Toast.LENGTH_LONG).show();
                } else {
                    // The accepted name is only stored in TransmitData.deviceID here. The
                    // confirmation dialog, and with it the device writes, appears only while the
                    // wristband is connected; otherwise nothing is shown.
                    TransmitData.deviceID = deviceNameEt.getText().toString().toCharArray();
                    if (WristBandDevice.getInstance(getActivity()).isConnected()) {
                        show(getActivity());

                    }
                }
                break;


            case R.id.setting_time_btn:
                // Both the global connection flag and the device's own isConnected() must hold. If
                // the flag is set but the device reports disconnected, nothing is sent and no
                // toast appears.
                if (MyApplication.isBluetoothConnection) {
                    if (WristBandDevice.getInstance(getActivity()).isConnected()) {

                        isManuSetTime = true;
                        // One int command goes out before the two 16-byte frames, and both
                        // branches keep that order of three writes.
                        WristBandDevice.getInstance(getActivity()).writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, 1);

                        // The branches differ only in byte 1 of each frame. Outside USA mode the
                        // first frame carries 0x01 and the second 0x00; in USA mode it is the
                        // reverse.
                        if (!MyApplication.USA) {

                            byte[] two = new byte[16];
                            two[0] = 0x37;
                            two[1] = 0x01;
                            // The checksum is the byte sum of the frame. Bytes 2–15 are still
                            // zero, so key2 is 0x37 + 0x01 = 0x38, which is stored in two[15].
                            byte key2 = (byte) (two[0] + two[1]);
                            for (int i = 0; i < (two.length - 2); i++) {
                                key2 = (byte) (key2 + two[i + 2]);
                            }
                            two[15] = (byte) (key2 & 0xff);
                            WristBandDevice.getInstance(getActivity()).writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, two);

                            byte[] three = new byte[16];
                            three[0] = 0x0f;
                            three[1] = 0x00;
                            // Only bytes 0 and 1 enter this sum, but because the rest are zero the
                            // result, 0x0f, equals a full sum.
                            byte key3 = (byte) (three[0] + three[1]);

                            for (int i = 2; i < 16; i++) {
                                three[i] = 0x00;
                            }
                            three[15] = (byte) (key3 & 0xff);
                            WristBandDevice.getInstance(getActivity()).writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, three);

                        } else {
                            byte[] two = new byte[16];
                            two[0] = 0x37;
                            two[1] = 0x00;
                            // Here the sum is 0x37 + 0x00 = 0x37.
                            byte key2 = (byte) (two[0] + two[1]);
                            for (int i = 0; i < (two.length - 2); i++) {
                                key2 = (byte) (key2 + two[i + 2]);
                            }
                            two[15] = (byte) (key2 & 0xff);

                            WristBandDevice.getInstance(getActivity()).writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, two);

                            byte[] three = new byte[16];
                            three[0] = 0x0f;
                            three[1] = 0x01;
                            // 0x0f + 0x01 = 0x10 goes into three[15].
                            byte key3 = (byte) (three[0] + three[1]);

                            for (int i = 2; i < 16; i++) {
                                three[i] = 0x00;
                            }
                            three[15] = (byte) (key3 & 0xff);
                            WristBandDevice.getInstance(getActivity()).writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, three);

                        }
                    }


                } else {
                    Toast.makeText(getActivity(), R.string.bluetooth_connectionfail, Toast.LENGTH_SHORT).show();
                }
                break;


        }


    }

    /**
     * Asks for confirmation, and the negative button only closes the dialog. On yes, and only
     * while still connected, it writes the int 0x3d, then a frame whose byte 0 is 0x2e, then
     * schedules a reconnect check 10 seconds later.
     */
    private void show(Context context) {
        new AlertDialog(context).builder()
                .setMsg("Set device name may restart the device,whether to continue")
                .setPositiveButton(getResources().getString(R.string.alert_dialog_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (WristBandDevice.getInstance(getActivity()).isConnected()) {
                            WristBandDevice.getInstance(getActivity()).writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, 0x3d);
                            final byte[] array = new byte[16];
                            array[0] = 0x2e;
                            // All 16 bytes are summed while array[15] is still zero, which gives
                            // 0x2e as the checksum.
                            byte key3 = 0;
                            for (int i = 0; i < array.length; i++) {
                                key3 = (byte) (array[i] + key3);
                            }
                            array[15] = (byte) (key3 & 0xff);
                            WristBandDevice.getInstance(getActivity()).writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, array);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // If the fragment is detached during the 10-second wait,
                                    // getActivity() returns null and both the toast and the
                                    // reconnect are skipped.
                                    if (getActivity() != null) {
                                        Toast.makeText(MyApplication.getInstance(), "Set Device Name Successfully!", Toast.LENGTH_SHORT).show();
                                        SharedPreferences shared = getActivity().getSharedPreferences("bluetooth_info", Context.MODE_PRIVATE);
                                        // The stored address is read again at this point, and a
                                        // connection is opened only if the device has dropped.
                                        bluetooth_name = shared.getString("bluetooth_device", "");
                                        BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetooth_name);
                                        if (remoteDevice != null) {
                                            if (!WristBandDevice.getInstance(getActivity()).isConnected()) {
                                                WristBandDevice.getInstance(getActivity()).connect(remoteDevice, false);
                                            }
                                        }
                                    }

                                }
                            }, 10000);

                        }


                    }
                }).setNegativeButton(getResources().getString(R.string.alert_dialog_no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).show();
    }

    /**
     * Gives a display width. Each char index whose code point is 1–254 adds 1 and any other adds
     * 2, so "Ab" gives 2 and "A€" gives 3. A supplementary character is visited at both of its
     * indexes, so it adds 4.
     */
    private int getWordCount(String s) {
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            int ascii = Character.codePointAt(s, i);
            if (ascii > 0 && ascii < 255)
                length++;
            else
                length += 2;
        }
        return length;
    }


    /**
     * Ticker for the 12-hour clock; while isUsaClock is true it posts msgKey and sleeps one
     * second. An interrupt during the sleep is caught and printed, and then the loop condition
     * decides whether to go on. The listener clears isUsaClock before interrupting, so an
     * interrupted ticker ends.
     */
    class TimeThread extends Thread {
        @Override
        public void run() {
            do {
                try {
                    if (isUsaClock) {
                        Message msg = new Message();
                        msg.what = msgKey;
                        mHandler.sendMessage(msg);
                        Thread.sleep(1000);// sleep for 1 second;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (isUsaClock && timeThread == this); // until another clock or none takes over
        }

    }

    /**
     * Switches region: it sets MyApplication.textUsa, USA and isEuAsia together, flips isUsaClock,
     * interrupts the other region's ticker and starts a new ticker of its own kind.
     */
    class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
        public SpinnerSelectListener() {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            TextView pedometer_text = (TextView) getActivity().findViewById(R.id.setting_pedometer_sptx);
            // If USA is chosen twice, timeThread is replaced; the old TimeThread then sees
            // timeThread != this and stops after its next sleep.
            if ("USA".equals(menu[position])) {
                MyApplication.textUsa = "USA";
                MyApplication.USA = true;
                MyApplication.isEuAsia = false;
                isUsaClock = true;
                if (timeThread2 != null) {
                    timeThread2.interrupt();
                }
                timeThread = new TimeThread();
                timeThread.start();


            } else if ("EU/ASIA".equals(menu[position])) {
                MyApplication.textUsa = "EU/ASIA";
                MyApplication.USA = false;
                MyApplication.isEuAsia = true;
                // isUsaClock is cleared before the interrupt, so the woken TimeThread fails its
                // loop condition at once.
                isUsaClock = false;
                if (timeThread != null) {
                    timeThread.interrupt();
                }
                timeThread2 = new TimeThread2();
                timeThread2.start();
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            //Another interface callback
            parent.isClickable();

        }
    }

    /**
     * The current tickers. Each ticker's loop compares itself with its field, so replacing or
     * clearing a field retires the thread it held.
     */
    private Thread timeThread, timeThread2;

    /**
     * Mirror of TimeThread for the 24-hour clock. It runs while isUsaClock is false and
     * timeThread2 still refers to it, posting getInfo once a second.
     */
    class TimeThread2 extends Thread {
        @Override
        public void run() {
            do {
                try {
                    if (!isUsaClock) {
                        Message msg = new Message();
                        msg.what = getInfo;
                        mHandler.sendMessage(msg);
                        Thread.sleep(1000);// sleep for 1 second;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (!isUsaClock && timeThread2 == this);
        }

    }

}
