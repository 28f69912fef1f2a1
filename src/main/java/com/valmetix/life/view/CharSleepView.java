/*
 * setData sorts each quarter into deep sleep, light sleep or awake, turns the counts into "HH:mm"
 * strings in public static fields, and asks for a redraw. onDraw paints a bar for every non-zero
 * quarter, with colour and height set by its class, above five axis labels six hours apart. The
 * static strings are shared by all instances and hold the result of the most recent setData call
 * on any of them.
 */
package com.valmetix.life.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Locale;

/** The night's sleep chart: slept[0..47] are 12:00-23:45 of the day, slept[48..95] 00:00-11:45 of the next. */
public class CharSleepView extends View {

    // Rule for a quarter (average motion, see ResolveData 0x43): 0 = no record, -1 = awake,
    // 1..DEEP_MAX = deep sleep (little motion), above DEEP_MAX = light sleep. Total = deep + light.
    private static final int DEEP_MAX = 10;
    /**
     * The five labels sit at 0, ¼, ½, ¾ and the full width, matching the noon-to-noon span of the
     * 96 quarters.
     */
    private static final String[] LABELS = {"12:00", "18:00", "00:00", "06:00", "12:00"};
    /**
     * Static and written only by setData. They stay null until the first setData call.
     */
    public static String SleepTime, deepSleepTime, lightSleepTime, awakeTime;

    /**
     * Defaults to 96 zeros, so a draw before setData shows only the axis.
     */
    private int[] slept = new int[96];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CharSleepView(Context context) {
        super(context);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(int[] data) {
        // A null argument becomes an empty day. Any other array is kept by reference, so later
        // changes to it show on the next draw.
        slept = data == null ? new int[96] : data;
        int deep = 0, light = 0, awake = 0;
        for (int v : slept) {
            // Values of 0, and any other values of 0 or below apart from -1, count toward no
            // total.
            if (v == -1) {
                awake++;
            } else if (v > DEEP_MAX) {
                light++;
            } else if (v > 0) {
                deep++;
            }
        }
        // Awake quarters are not part of the total. For example, 20 deep and 12 light quarters
        // give 32 × 15 = 480 minutes, shown as "08:00".
        SleepTime = hhmm((deep + light) * 15);
        deepSleepTime = hhmm(deep * 15);
        lightSleepTime = hhmm(light * 15);
        awakeTime = hhmm(awake * 15);
        invalidate();
    }

    public View getView() {
        return this;
    }

    private static String hhmm(int minutes) {
        // Hours do not wrap at 24: a full 96 quarters gives 1440 minutes, shown as "24:00".
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height defaults to 160dp while the width takes whatever the parent offers.
        int defHeight = (int) (160 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(defHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), text = paint.getTextSize();
        float base = getHeight() - text * 1.5f, top = text;
        paint.setColor(Color.GRAY);
        canvas.drawLine(0, base, w, base, paint);
        for (int i = 0; i < LABELS.length; i++) {
            float half = paint.measureText(LABELS[i]) / 2;
            // Each label's centre is clamped so the end labels are not clipped: the first is drawn
            // at x = half its width, and the last at w − half.
            canvas.drawText(LABELS[i], Math.max(half, Math.min(w - half, w * i / 4)), getHeight() - text * 0.3f, paint);
        }
        // The slot width comes from the array length, so an array longer than 96 narrows every
        // bar.
        float slot = w / slept.length;
        for (int i = 0; i < slept.length; i++) {
            int v = slept[i];
            if (v == 0) {
                continue;
            }
            float level;
            if (v == -1) {
                paint.setColor(Color.rgb(0xf5, 0xa6, 0x23));
                // Bar heights mark the class: deep quarters fill the full height, light ones 60%
                // and awake ones 30%.
                level = 0.3f;
            } else if (v > DEEP_MAX) {
                paint.setColor(Color.rgb(0x7e, 0xb6, 0xf0));
                level = 0.6f;
            } else {
                paint.setColor(Color.rgb(0x2a, 0x3f, 0x9e));
                level = 1f;
            }
            canvas.drawRect(i * slot, base - (base - top) * level, (i + 1) * slot, base, paint);
        }
    }
}
