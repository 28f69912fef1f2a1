package com.valmetix.life.adapter;

import android.content.Context;

import com.valmetix.life.wheel.WheelViewAdapter;

import java.util.List;

/** The hours (res array "hours") for a WheelView. */
public class HourAdapter extends WheelViewAdapter {

    public HourAdapter(Context context, List<String> hours) {
        super(hours);
    }
}
