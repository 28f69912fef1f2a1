package com.valmetix.life.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Only used as a field type in ActivityFragment. */
public class CharActivityView extends View {

    public CharActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
