package com.valmetix.life.adapter;

import android.content.Context;

import com.valmetix.life.wheel.WheelViewAdapter;

import java.util.List;

/** The minutes (res array "minutes") for a WheelView. */
public class MinuteAdapter extends WheelViewAdapter {

    public MinuteAdapter(Context context, List<String> minutes) {
        super(minutes);
    }
}
