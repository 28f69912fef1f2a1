/*
 * Lets the user set a step, distance or calorie goal and sends it to the wristband as a 16-byte
 * frame. Each button marks its goal as active in three MyApplication flags, parses its field and
 * encodes the value into bytes 2–4 with getByteNum. It then puts an additive checksum in byte 15.
 * Field texts are restored from the setting_goal preferences in init, with defaults when empty,
 * and written back there in onDestroyView. The distance unit label follows MyApplication.USA.
 */
package com.valmetix.life.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetix.life.R;
import com.valmetix.life.entiy.Constant;
import com.valmetix.life.myapplication.MyApplication;
import com.valmetix.life.tool.LogUtils;
import com.valmetix.life.tool.WristBandDevice;

public class SettingGoalFragment extends BaseFragment implements View.OnClickListener {
    private TextView stepGoalBtn, distanceGoalBtn, caloriesGoalBtn,unitTV;
    private EditText stepEt, distanceEt, caloriesEt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_page_goal, container, false);
        init(view);
        return view;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.steps_goal_btn: //设置步数目标
                // The active-goal flags are switched even when the field is empty and no frame is
                // sent.
                if (WristBandDevice.getInstance(getActivity()).isConnected()) {
                    MyApplication.stepGoal = true;
                    MyApplication.distanceGoal = false;
                    MyApplication.caloriesGoal = false;
                    if (!TextUtils.isEmpty(stepEt.getText().toString())) {
                        // Integer.valueOf throws NumberFormatException for text that is not a
                        // whole number in int range; only empty text is screened out beforehand.
                        MyApplication.sportStep = Integer.valueOf(stepEt.getText().toString());
                        byte[] arr_step = new byte[16];
                        arr_step[0] = 0x0b;
                        // Byte 1 stays 0 for steps, while distance uses 1 and calories 2. key
                        // starts at byte 0, and the loop adds bytes 1–15 while byte 15 is still
                        // zero. For 10000 steps, bytes 2–4 are 0x00, 0x27, 0x10, so key = 0x0b +
                        // 0x27 + 0x10 = 0x42.
                        int key = arr_step[0];
                        getByteNum(arr_step, MyApplication.sportStep);
                        for (int i = 0; i < arr_step.length - 1; i++) {
                            key = (byte) (arr_step[i + 1] + key);
                        }
                        arr_step[15] = (byte) (key & 0xff);
                        WristBandDevice.getInstance(getActivity()).writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, arr_step);

                    }
                } else {
                    Toast.makeText(getActivity(), R.string.bluetooth_connectionfail, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.distance_goal_btn:
                if (WristBandDevice.getInstance(getActivity()).isConnected()) {
                    MyApplication.stepGoal = false;
                    MyApplication.distanceGoal = true;
                    MyApplication.caloriesGoal = false;
                    if (!TextUtils.isEmpty(distanceEt.getText().toString())) {
                        // The typed value is multiplied by 100 before encoding, so 60 becomes
                        // 6000.
                        MyApplication.sportDistance = Integer.valueOf(distanceEt.getText().toString())*100;
                        LogUtils.i("APP","DISTNCE ==="+MyApplication.sportDistance);
                        byte[] arr_distance = new byte[16];
                        arr_distance[0] = 0x0b;
                        arr_distance[1] = 0x01;
                        int key1 = arr_distance[0];
                        if (MyApplication.USA) {
                            // In USA mode the scaled value is divided by 0.621 and truncated, so
                            // 6000 is sent as 9661.
                            getByteNum(arr_distance, (int) (MyApplication.sportDistance/0.621));

                        } else {
                            getByteNum(arr_distance, MyApplication.sportDistance);
                        }

                        // The sum includes byte 1. Outside USA mode, 6000 is 0x00 0x17 0x70 in
                        // bytes 2–4, so key1 = 0x0b + 0x01 + 0x17 + 0x70 = 0x93.
                        for (int i = 0; i < arr_distance.length - 1; i++) {
                            key1 = (byte) (arr_distance[i + 1] + key1);
                        }
                        arr_distance[15] = (byte) (key1 & 0xff);
                        WristBandDevice.getInstance(getActivity()).writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, arr_distance);

                    }
                } else {
                    Toast.makeText(getActivity(), R.string.bluetooth_connectionfail, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.calories_goal_btn:
                if (WristBandDevice.getInstance(getActivity()).isConnected()) {
                    MyApplication.stepGoal = false;
                    MyApplication.distanceGoal = false;
                    MyApplication.caloriesGoal = true;
                    if (!TextUtils.isEmpty(caloriesEt.getText().toString())) {
                        MyApplication.sportCalories = Integer.valueOf(caloriesEt.getText().toString());
                        byte[] arr_calories = new byte[16];
                        arr_calories[0] = 0x0b;
                        arr_calories[1] = 0x02;
                        // For 2000 calories, bytes 2–4 are 0x00 0x07 0xd0 and the checksum is 0x0b
                        // + 0x02 + 0x07 + 0xd0 = 0xe4.
                        int key2 = arr_calories[0];
                        getByteNum(arr_calories, MyApplication.sportCalories);
                        for (int i = 0; i < arr_calories.length - 1; i++) {
                            key2 = (byte) (arr_calories[i + 1] + key2);
                        }
                        arr_calories[15] = (byte) (key2 & 0xff);
                        WristBandDevice.getInstance(getActivity()).writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, arr_calories);

                    }
                } else {
                    Toast.makeText(getActivity(), R.string.bluetooth_connectionfail, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!(stepEt.getText().toString() == null) || !(distanceEt.getText().toString() == null) || !(caloriesEt.getText().toString() == null)) {
            SharedPreferences read = getActivity().getSharedPreferences("setting_goal", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = read.edit();
            // The texts are stored exactly as typed; an empty one makes init fall back to its
            // default next time.
            editor.putString("step_goal", stepEt.getText().toString());
            editor.putString("distance_goal", distanceEt.getText().toString());
            editor.putString("calories_goal", caloriesEt.getText().toString());
            editor.commit();
        }
    }

    /**
     * Writes data as a big-endian 24-bit number into bytes 2–4. The byte casts keep only the low 8
     * bits of each quotient, so 70000 gives 0x01, 0x11, 0x70.
     */
    private void getByteNum(byte[] a, int data) {
        a[2] = (byte) (data / 65536); // a[1] is the goal's type
        a[3] = (byte) (data / 256);
        a[4] = (byte) (data % 256);

    }


    private void init(View v) {
        stepGoalBtn = (TextView) v.findViewById(R.id.steps_goal_btn);
        stepGoalBtn.setOnClickListener(this);
        distanceGoalBtn = (TextView) v.findViewById(R.id.distance_goal_btn);
        distanceGoalBtn.setOnClickListener(this);
        caloriesGoalBtn = (TextView) v.findViewById(R.id.calories_goal_btn);
        caloriesGoalBtn.setOnClickListener(this);
        stepEt = (EditText) v.findViewById(R.id.setting_input_steps);
        distanceEt = (EditText) v.findViewById(R.id.setting_input_distance);
        caloriesEt = (EditText) v.findViewById(R.id.setting_input_calories);
        unitTV = (TextView)v.findViewById(R.id.setting_page_unit);
        if (MyApplication.USA) {

            unitTV.setText(R.string.distance_mile);

        } else {

            unitTV.setText(R.string.distance_km);

        }
        SharedPreferences shared = getActivity().getSharedPreferences("setting_goal", Context.MODE_PRIVATE);

        String stepNum = shared.getString("step_goal", "");
        String distanceNum = shared.getString("distance_goal", "");
        String caloriesNum = shared.getString("calories_goal", "");
        // A saved text wins over the defaults 10000, 60 and 2000, which appear only when nothing
        // or an empty string was stored.
        if (!TextUtils.isEmpty(stepNum)) {
            stepEt.setText(stepNum);
        } else {
            stepEt.setText("10000");
        }
        if (!TextUtils.isEmpty(distanceNum)) {
            distanceEt.setText(distanceNum);
        } else {
            distanceEt.setText("60");
        }
        if (!TextUtils.isEmpty(caloriesNum)) {
            caloriesEt.setText(caloriesNum);
        } else {
            caloriesEt.setText("2000");
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // MyApplication.USA is changed by the region spinner in SettingEquiFragment, so the unit
        // label is set again on every resume and not only when the view is built.
        if (MyApplication.USA) {

            unitTV.setText(R.string.distance_mile);

        } else {

            unitTV.setText(R.string.distance_km);

        }

    }
}
