/*
 * Draws paired readings from two lists as a line chart that grows 56dp wider per reading. getView
 * wraps it in a HorizontalScrollView so a long history scrolls sideways. Only the first min(times,
 * rates) pairs are drawn. Each column gets its time label below the baseline and a point scaled
 * against the largest rate, and neighbouring points are joined by a red line.
 */
package com.valmetix.life.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.List;

/** Past heart-rate readings as a line chart, one column per reading (time "HH:mmMMMdd,yy"), scrolling sideways. */
public class CharPastHeartRate extends View {

    private final List<String> times;
    private final List<Integer> rates;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * column is the pixel width of one reading. text is the label size in pixels, and it also sets
     * the vertical margins used in onDraw.
     */
    private final float column, text;

    public CharPastHeartRate(Context context, List<String> times, List<Integer> rates) {
        super(context);
        this.times = times;
        this.rates = rates;
        float density = getResources().getDisplayMetrics().density;
        column = 56 * density;
        text = 11 * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(text);
        paint.setTextAlign(Paint.Align.CENTER);
        // onMeasure uses this 200dp minimum as the default height.
        setMinimumHeight((int) (200 * density));
    }

    /** The chart in a horizontal scroller. */
    public View getView() {
        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
        // Stretches a short chart to the scroller's width, so a few readings still fill the
        // screen.
        scroll.setFillViewport(true);
        scroll.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return scroll;
    }

    private int count() {
        // When the lists differ in length, the extra entries of the longer one are ignored.
        return Math.min(times.size(), rates.size());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The chart is at least as wide as offered and at least one column per reading. At density
        // 2, ten readings need 1120px, so an offered width of 720 gives 1120, while three readings
        // (336px) give 720.
        int width = Math.max((int) (count() * column), MeasureSpec.getSize(widthMeasureSpec));
        setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = count();
        // Three text heights are kept below the baseline for the two-line time labels, and two
        // above the top for the value text.
        float base = getHeight() - text * 3, top = text * 2;
        paint.setColor(Color.GRAY);
        canvas.drawLine(0, base, getWidth(), base, paint);
        // Starting at 1 avoids dividing by zero when every rate is 0 or there are no readings.
        int max = 1;
        for (int i = 0; i < n; i++) {
            max = Math.max(max, rates.get(i));
        }
        float lastX = 0, lastY = 0;
        for (int i = 0; i < n; i++) {
            float x = column * i + column / 2;
            // Rates scale linearly from base to top: with a maximum of 120, a rate of 60 sits
            // halfway between them.
            float y = base - (base - top) * rates.get(i) / max;
            String time = times.get(i);
            paint.setColor(Color.GRAY);
            // The first five characters (the "HH:mm" part) go on the first label line. Whatever
            // follows goes on the second line, and a time of five characters or fewer takes only
            // one line.
            canvas.drawText(time.substring(0, Math.min(5, time.length())), x, base + text * 1.2f, paint);
            if (time.length() > 5) {
                canvas.drawText(time.substring(5), x, base + text * 2.4f, paint);
            }
            paint.setColor(Color.rgb(0xe5, 0x39, 0x35));
            // The first point has no predecessor, so lines start from the second reading.
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            canvas.drawCircle(x, y, text / 4, paint);
            canvas.drawText(String.valueOf(rates.get(i)), x, y - text / 2, paint);
            lastX = x;
            lastY = y;
        }
    }
}
