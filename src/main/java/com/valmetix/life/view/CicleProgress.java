package com.valmetix.life.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Ring showing the day's goal %: a grey track and a coloured arc of the reached part. */
public class CicleProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float fraction;

    public CicleProgress(Context context) {
        this(context, null);
    }

    public CicleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** fraction: goal reached, 0..1 (more is drawn as a full ring); the ring is redrawn at once. */
    public void startAnim(float fraction) {
        this.fraction = Math.max(0f, Math.min(1f, fraction));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        rect.set(left, top, left + size, top + size);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(rect, 0, 360, false, paint);
        if (fraction > 0) {
            paint.setColor(Color.rgb(0x3d, 0xb8, 0x6b));
            canvas.drawArc(rect, -90, 360 * fraction, false, paint);
        }
    }
}
