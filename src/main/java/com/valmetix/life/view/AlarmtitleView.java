/*
 * Builds a title bar in code. The constructor adds a hidden, transparent button aligned left and
 * an 18sp centred title. setLeftButton then fills in both texts, shows the button and forwards its
 * clicks to the caller's listener. Until setLeftButton is called, the bar shows only an empty
 * title.
 */
package com.valmetix.life.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** Title bar: a back button on the left and the screen title in the middle. */
public class AlarmtitleView extends RelativeLayout {

    public interface OnLeftButtonClickListener {
        void onClick(View v);
    }

    private final Button leftButton;
    private final TextView title;

    public AlarmtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        leftButton = new Button(context);
        leftButton.setBackgroundColor(Color.TRANSPARENT);
        // GONE rather than INVISIBLE, so the hidden button takes no space until setLeftButton
        // shows it.
        leftButton.setVisibility(GONE);
        // Full height on the left edge, so the whole bar height is clickable.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_LEFT);
        addView(leftButton, lp);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // The title is centred in the whole bar, independent of the button, so a long button text
        // can overlap it.
        lp.addRule(CENTER_IN_PARENT);
        addView(title, lp);
    }

    public void setLeftButton(int textRes, int titleRes, final OnLeftButtonClickListener listener) {
        // The button text is the resource string with a "< " prefix: a string "Back" shows as "<
        // Back".
        leftButton.setText("< " + getResources().getString(textRes));
        leftButton.setVisibility(VISIBLE);
        // titleRes is a string resource id, not literal text.
        title.setText(titleRes);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is called directly on every click, so it must not be null.
                listener.onClick(v);
            }
        });
    }
}
