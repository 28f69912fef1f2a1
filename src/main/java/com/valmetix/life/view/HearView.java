/*
 * Strokes one red 2dp polyline through the points (x[i], y[i]) in index order. The arrays are
 * public and read only in onDraw, so after they change the view must be invalidated to show the
 * new points. The coordinates are used as pixels directly, with no scaling to the view's size.
 */
package com.valmetix.life.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** ECG waveform: HeartRateFragment fills x and y (3000 points) and the view draws them as one line. */
public class HearView extends View {

    /**
     * Both arrays start as zeros, so until they are filled every point sits at (0, 0).
     */
    public float[] x = new float[3000];
    public float[] y = new float[3000];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public HearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0xe5, 0x39, 0x35));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Setting either array to null skips the draw instead of failing.
        if (x == null || y == null) {
            return;
        }
        // The one Path is reused, and resetting it each frame stops earlier frames' points from
        // piling up.
        path.reset();
        path.moveTo(x[0], y[0]);
        // When the arrays differ in length, the shorter one sets how many points are joined.
        for (int i = 1; i < Math.min(x.length, y.length); i++) {
            path.lineTo(x[i], y[i]);
        }
        canvas.drawPath(path, paint);
    }
}
