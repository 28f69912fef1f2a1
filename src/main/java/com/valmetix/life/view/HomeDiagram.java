/*
 * Draws a baseline with labels every six hours from 0:00 to 24:00. Over it, each quarter with
 * steps above 0 gets a green bar scaled against the day's largest quarter. The width comes from
 * the caller and the height defaults to 150dp. Without a pedometer or a step array, only the axis
 * is drawn.
 */
package com.valmetix.life.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.valmetix.life.entiy.Pedometer;

/** The day's steps per quarter hour (Pedometer.step, 96 values) as bars over a 0-24 h axis. */
public class HomeDiagram extends View {

    private final int[] step;
    private final int chartWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HomeDiagram(Context context, Pedometer pedometer, int width) {
        super(context);
        // A null pedometer is allowed and leaves step null, which onDraw treats as no data.
        step = pedometer == null ? null : pedometer.step;
        chartWidth = width;
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defHeight = (int) (150 * getResources().getDisplayMetrics().density);
        // resolveSize keeps the caller's width unless the parent's measure spec limits it, and the
        // same applies to the 150dp default height.
        setMeasuredDimension(resolveSize(chartWidth, widthMeasureSpec),
                resolveSize(defHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), text = paint.getTextSize();
        float base = getHeight() - text * 1.5f;
        paint.setColor(Color.GRAY);
        canvas.drawLine(0, base, w, base, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int h = 0; h <= 24; h += 6) {
            String label = h + ":00";
            float half = paint.measureText(label) / 2;
            // Label centres are clamped inside the view, so "0:00" starts at the left edge and
            // "24:00" ends at the right.
            canvas.drawText(label, Math.max(half, Math.min(w - half, w * h / 24)), getHeight() - text * 0.3f, paint);
        }
        if (step == null) {
            return;
        }
        // Starting at 1 avoids dividing by zero on a day with no steps.
        int max = 1;
        for (int s : step) {
            max = Math.max(max, s);
        }
        // For example, a 960px width gives 10px slots, and each bar runs from 1.5 to 8.5px inside
        // its slot, leaving 15% gaps on both sides.
        float slot = w / step.length;
        paint.setColor(Color.rgb(0x3d, 0xb8, 0x6b));
        for (int i = 0; i < step.length; i++) {
            if (step[i] > 0) {
                // Bars grow from the baseline up toward one text height from the top: with a
                // maximum of 400, a quarter of 100 steps fills a quarter of that space.
                float top = base - (base - text) * step[i] / max;
                canvas.drawRect(i * slot + slot * 0.15f, top, (i + 1) * slot - slot * 0.15f, base, paint);
            }
        }
    }
}
