/*
 * Lets the user set a start time, an end time and an interval, stored under the "fatigue"
 * preference keys, and sends them to the wristband. init builds a bottom-docked dialog with cyclic
 * hour and minute wheels. It restores the last saved values from "parameterFatigue_info" into the
 * two time buttons and the interval field, and hooks the buttons to onClick. The start and end
 * buttons share that one dialog, and the startOnClick/endOnclick flags record which button
 * receives the Done result. Save needs a connected band: it stores all three values and, when
 * neither time is 00:00, builds a 16-byte packet in saveAndSend and writes it through
 * WristBandDevice.
 */
package com.valmetix.life.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.valmetix.life.R;
import com.valmetix.life.adapter.HourAdapter;
import com.valmetix.life.adapter.MinuteAdapter;
import com.valmetix.life.entiy.Constant;
import com.valmetix.life.tool.LogUtils;
import com.valmetix.life.tool.WristBandDevice;
import com.valmetix.life.view.AlarmtitleView;
import com.valmetix.life.wheel.OnWheelScrollListener;
import com.valmetix.life.wheel.WheelView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AlarmActivityActivity extends Activity implements View.OnClickListener {
    // the start and end time of select for 0 to 24 hours and a minute to 60 minutes
    private WheelView startHourView,startMinuteView;
    private Button cancelBtn,okBtn;
    private HourAdapter hourAdapter;
    private MinuteAdapter minuteAdapter;
    private AlarmtitleView atv;

    /**
     * Writes a time picked in a TimePickerDialog as HH:MM into the start button when DATA_PICK is
     * 1, or into the end button when it is 2. With any other value, including the initial 0, the
     * pick is ignored.
     */
    TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {


                if(DATA_PICK == 1){

                    startBtn.setText(timeConversion(hourOfDay, minute));
                }
                if(DATA_PICK == 2){

                    endBtn.setText(timeConversion(hourOfDay, minute));
                }

        }
    };



    private Button startBtn,endBtn;
    private Dialog startDialog;
    private View StartView;
    // start time and end time of the wheel
    private List<String> startHourList,startMinuteList;
    // the start time and end time int
    private int startHourIndex,startMinuteIndex;
    private String endTime, startTime;
    private EditText intervalTime;
    private LinearLayout saveBtn;
    private Resources res;
    private String[] hours, minutes;
    private Date date;

    /**
     * These mark which button opened the shared wheel dialog. After a start or end click exactly
     * one is true, and Done reads them to route the picked time.
     */
    private boolean startOnClick = false,endOnclick = false;
    private LinearLayout  titleLayout;
    private String times;
    /**
     * Selects the target button for onTimeSet: 1 is start, 2 is end; it starts at 0.
     */
    private int DATA_PICK = 0;
    /**
     * These format the single Date captured in init into two-digit 24-hour strings, e.g. 14:05
     * gives "14" and "05". Those strings are looked up in the wheel arrays.
     */
    private SimpleDateFormat HourFormat = new SimpleDateFormat("HH"), MinuteFormat = new SimpleDateFormat("mm");
    private String  startHour = "", startMinute = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alarm_view);
        init();

    }



    private void init() {

        // The wheel layout is inflated on its own because it becomes the content of the bottom
        // dialog built below, not part of the activity layout.
        StartView = LayoutInflater.from(this).inflate(R.layout.wheel_activity_view, null);
        startHourView = (WheelView) StartView.findViewById(R.id.activity_hour);
        startMinuteView = (WheelView) StartView.findViewById(R.id.activity_minute);
        cancelBtn = (Button) StartView.findViewById(R.id.whell_activity_cancel);
        cancelBtn.setOnClickListener(this);
        okBtn = (Button) StartView.findViewById(R.id.wheel_activity_done);
        okBtn.setOnClickListener(this);
        res = this.getResources();
        hours = res.getStringArray(R.array.hours);
        minutes = res.getStringArray(R.array.minutes);

        //start date ready
        date = new Date();

        startHourList = Arrays.asList(hours);
        startMinuteList = Arrays.asList(minutes);

        hourAdapter = new HourAdapter(this, startHourList);
        startHourView.setViewAdapter(hourAdapter);
        minuteAdapter = new MinuteAdapter(this, startMinuteList);
        startMinuteView.setViewAdapter(minuteAdapter);


        // The wheels are pre-selected on the current time by searching the resource arrays for the
        // two-digit strings. A string that is not found (index -1) falls back to the first entry,
        // so setCurrentItem never gets a negative index.
        startHour = HourFormat.format(date);
        startMinute = MinuteFormat.format(date);

        startHourIndex = startHourList.indexOf(startHour);
        startMinuteIndex = startMinuteList.indexOf(startMinute);

        if(startHourIndex == -1){
            startHourIndex =0;
        }

        if(startMinuteIndex == -1){
            startMinuteIndex = 0;
        }

        startHourView.setCurrentItem(startHourIndex);
        startMinuteView.setCurrentItem(startMinuteIndex);


        //Show dialog and set the animations
        startDialog = new Dialog(this);
        startDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        startDialog.setContentView(StartView);
        Window window = startDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);    //set window width/height
        window.setWindowAnimations(R.style.view_animation);//set the animation

        // The scrolling listeners keep startHourIndex/startMinuteIndex in step with the wheels
        // once a scroll settles, so the end button reopens the dialog at the last settled
        // position.
        startHourView.addScrollingListener(new OnWheelScrollListener() {

            public void onScrollingStarted(WheelView wheel) {

            }

            public void onScrollingFinished(WheelView wheel) {
                startHourIndex = wheel.getCurrentItem();
            }
        });



        // Cyclic wheels wrap from the last entry back to the first.
        startHourView.setCyclic(true);



        startMinuteView.addScrollingListener(new OnWheelScrollListener() {

            public void onScrollingStarted(WheelView wheel) {

            }

            public void onScrollingFinished(WheelView wheel) {
                startMinuteIndex = wheel.getCurrentItem();
            }
        });



        startMinuteView.setCyclic(true);

        startHourView.setVisibleItems(7);
        startMinuteView.setVisibleItems(7);



        atv = (AlarmtitleView) findViewById(R.id.alarm_activity_toptitle);


        titleInit();

        startBtn = (Button) findViewById(R.id.alarm_activity_start_btn);
        startBtn.setOnClickListener(this);
        endBtn = (Button) findViewById(R.id.alarm_activity_end_btn);
        endBtn.setOnClickListener(this);

        intervalTime = (EditText) findViewById(R.id.alarm_activity_interval_et);

        saveBtn = (LinearLayout) findViewById(R.id.alarm_activity_save);
        saveBtn.setOnClickListener(this);

        // Restores the saved values, falling back to an interval of 60 and times of 00:00 when a
        // key is absent or empty. saveAndSend writes the same three keys.
        SharedPreferences sp0 = this.getSharedPreferences( "parameterFatigue_info", MODE_PRIVATE);

        String fatigue_time = sp0.getString("fatigue_time", "");

        if(!TextUtils.isEmpty(fatigue_time)){

            intervalTime.setText(fatigue_time);
        }else{

            intervalTime.setText("60");
        }

        String startTimes = sp0.getString("fatigue_startTime", "");

        if(!TextUtils.isEmpty(startTimes)){

            startBtn.setText(startTimes);
        }else{

            startBtn.setText("00:00");
        }

        String endTimes = sp0.getString("fatigue_endTime", "");

        if(!TextUtils.isEmpty(endTimes)){

            endBtn.setText(endTimes);
        }else{

            endBtn.setText("00:00");
        }


    }

    /**
     * Reads the text as base 16, so "10" gives 0x10 and "59" gives 0x59, with each decimal digit
     * landing in one nibble. An empty string gives 0, and text that is not hex makes parseInt
     * throw NumberFormatException.
     */
    private byte getByte(String timeStr){

        if(TextUtils.isEmpty(timeStr)){

            return 0x00;
        }else{

            return (byte)Integer.parseInt( timeStr, 16 );
        }
    }

    private void saveAndSend(){

        // Accepts only 1 to 3 digits with a value of at most 255, so the interval fits in one
        // byte. For example, "300" or "-5" shows a toast, and nothing is saved or sent.
        if(!intervalTime.getText().toString().matches("\\d{1,3}") || Integer.parseInt(intervalTime.getText().toString()) > 255){

            Toast.makeText(AlarmActivityActivity.this, R.string.set_intervalValue, Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences sp0 = this.getSharedPreferences("parameterFatigue_info", MODE_PRIVATE);

        // Preferences are saved before the send check, so times of 00:00 are still stored even
        // though no packet goes out.
        sp0.edit().putString("fatigue_time", intervalTime.getText().toString()).commit(); //fatigue time
        sp0.edit().putString("fatigue_startTime", startBtn.getText().toString()).commit(); //fatigue start time
        sp0.edit().putString("fatigue_endTime", endBtn.getText().toString()).commit(); //fatigue end time

        // The packet is built only when both times differ from "00:00", which is also the default
        // shown when nothing was saved.
        if(!"00:00".equals(startBtn.getText().toString()) && !"00:00".equals(endBtn.getText().toString()) && (endBtn.getText().toString() != null) && (startBtn.getText().toString() != null)){

            // Packet layout: byte 0 is the 0x25 command, and bytes 1-4 are start hour, start
            // minute, end hour and end minute, split on ':'. Byte 5 is 0xff, byte 6 is the
            // interval, bytes 7-14 are zero and byte 15 is a checksum.
            byte[] txbufs = new byte[16];

            txbufs[0] = 0x25;
            txbufs[1] = getByte(startBtn.getText().toString().split(":")[0]);
            txbufs[2] = getByte(startBtn.getText().toString().split(":")[1]);
            txbufs[3] = getByte(endBtn.getText().toString().split(":")[0]);
            txbufs[4] = getByte(endBtn.getText().toString().split(":")[1]);

            txbufs[5] = (byte)0xff;

            txbufs[6] = (byte)Integer.parseInt(intervalTime.getText().toString());

            for(int i=7; i<15; i++){

                txbufs[i] = (byte)0x00;
            }

            // The sum runs over all 16 bytes while byte 15 is still 0, adding them as signed
            // values, and the mask keeps the low 8 bits. Example: 10:30 to 12:00 every 60 gives
            // 37+16+48+18+0-1+60 = 178, so byte 15 is 0xB2.
            int sum = 0;

            for(int i=0; i< txbufs.length; i++){

                sum = sum + txbufs[i];
            }

            txbufs[15]=(byte)(sum & 0xff);

            LogUtils.i("====" + Arrays.toString(txbufs) + "-----");
            // The packet goes to the band through WristBandDevice, using the service and
            // characteristic UUIDs from Constant.
            WristBandDevice.getInstance(AlarmActivityActivity.this).writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, txbufs);
        }

    }

    private void titleInit(){



        // The title's left button closes the activity without saving.
        atv.setLeftButton(R.string.alarm_activity_title, R.string.alarm_activity_title, new AlarmtitleView.OnLeftButtonClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            // The start picker always opens on the time captured when init ran, not on the start
            // button's current text, and it resets the shared indexes to that time.
            case R.id.alarm_activity_start_btn:


                startOnClick = true;
                endOnclick = false;

                startHour = HourFormat.format(date);
                startMinute = MinuteFormat.format(date);

                startHourIndex = startHourList.indexOf(startHour);
                startMinuteIndex = startMinuteList.indexOf(startMinute);

                if(startHourIndex == -1){
                    startHourIndex =0;
                }

                if(startMinuteIndex == -1){
                    startMinuteIndex = 0;
                }

                startHourView.setCurrentItem(startHourIndex);
                startMinuteView.setCurrentItem(startMinuteIndex);

                startDialog.show();


                break;

            // The end picker opens on the last settled wheel position, or on the values set by an
            // earlier start click.
            case R.id.alarm_activity_end_btn:

                endOnclick = true;
                startOnClick = false;

                startHourView.setCurrentItem(startHourIndex);
                startMinuteView.setCurrentItem(startMinuteIndex);

                startDialog.show();


                break;
            case R.id.alarm_activity_save :

                // Saving needs a live band connection; otherwise only a toast is shown and nothing
                // is stored.
                if(WristBandDevice.getInstance(AlarmActivityActivity.this).isConnected()){

                    saveAndSend();

                }else{
                    Toast.makeText(AlarmActivityActivity.this, R.string.bluetooth_connectionfail,Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.whell_activity_cancel:

                startDialog.dismiss();
                break;

            case R.id.wheel_activity_done:

                // Done reads the wheel positions directly and treats each index as the hour or
                // minute value. If neither flag is set, the result is dropped.
                startDialog.dismiss();

                if(startOnClick){
                    startBtn.setText(timeConversion(startHourView.getCurrentItem(), startMinuteView.getCurrentItem()));

                }else if(endOnclick){
                    endBtn.setText(timeConversion(startHourView.getCurrentItem(), startMinuteView.getCurrentItem()));
                }

                break;

        }




    }

    /**
     * Pads each part with a leading zero below 10, e.g. (7, 5) gives "07:05" and (14, 30) gives
     * "14:30". Values of 100 or more are not cut short.
     */
    public static String timeConversion(int hourOfDay,int minute) {
        String hour = "";
        String minutes = "";

        if (hourOfDay < 10) {
            hour = "0" + hourOfDay;
        } else {
            hour = String.valueOf(hourOfDay);
        }

        if(minute < 10){
            minutes = "0" + minute;
        }else{
            minutes = String.valueOf(minute);
        }


        return hour + ":" + minutes;
    }

}
