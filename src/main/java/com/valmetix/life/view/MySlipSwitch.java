package com.valmetix.life.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Only used as a field type in AlarmColorActivity. */
public class MySlipSwitch extends View {

    public MySlipSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
