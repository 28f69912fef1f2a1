/*
 * WheelView draws the adapter's texts in rows around a shaded middle row and turns finger drags
 * into changes of the current item. A drag builds up a pixel offset. Each time the offset passes
 * half a row height, the item steps by one and a row's height is taken off the offset, so the text
 * slides with the finger and then snaps. In cyclic mode indexes wrap modulo the item count;
 * otherwise the wheel stops at the first and last item. Listeners hear a start on finger down and
 * a finish on up or cancel. With no adapter or no items, only the shading is drawn and touches are
 * ignored.
 */
package com.valmetix.life.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A vertical picker: the current item sits in the highlighted middle row; dragging turns it item by item. */
public class WheelView extends View {

    private WheelViewAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private int visibleItems = 5;
    /**
     * offset is how far, in pixels, the current drag has moved the rows from their resting place;
     * lastY is the finger's previous y.
     */
    private float offset, lastY;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 20 sp in pixels; it sets both the preferred row spacing and the largest text size.
        textSize = 20 * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setCurrentItem(int index) {
        int count = count();
        if (count > 0) {
            // The double modulo turns negatives into valid indexes: -1 with count 5 gives -1 % 5 =
            // -1, then +5 = 4, then % 5 = 4. Non-cyclic wheels clamp to 0..count-1, and an empty
            // wheel keeps its old value.
            currentItem = cyclic ? (index % count + count) % count : Math.max(0, Math.min(count - 1, index));
            invalidate();
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private float itemHeight() {
        return (float) getHeight() / visibleItems;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Allows two text heights per row; at 5 rows and scaledDensity 2, text is 40 px, so the
        // height is 400 px, which the parent's spec may cap or replace.
        int height = (int) (textSize * 2 * visibleItems);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = itemHeight(), middle = getHeight() / 2f;
        // Text shrinks to 70% of the row height when rows are shorter than the text size.
        paint.setTextSize(Math.min(textSize, h * 0.7f));
        paint.setColor(Color.rgb(0xe0, 0xe0, 0xe0));
        canvas.drawRect(0, middle - h / 2, getWidth(), middle + h / 2, paint);
        int count = count();
        // One extra row is drawn past each edge so that a row sliding in during a drag is already
        // visible; with 5 visible items, i runs from -3 to 3.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half && count > 0; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            paint.setFakeBoldText(i == 0);
            float center = middle + i * h + offset;
            // ascent is negative, so subtracting half of descent plus ascent centres the glyphs on
            // the row's centre line.
            canvas.drawText(adapter.getItemText(index), getWidth() / 2f,
                    center - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on an empty wheel means the view receives none of the rest of the
        // gesture.
        if (count() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                for (OnWheelScrollListener l : scrollingListeners) {
                    l.onScrollingStarted(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                float h = itemHeight();
                // dragging down brings the previous items to the middle
                while (offset > h / 2 && (cyclic || currentItem > 0)) {
                    // Each step removes a whole row from the offset; with h = 80 and offset 170 it
                    // steps twice, leaving 10.
                    setCurrentItem(currentItem - 1);
                    offset -= h;
                }
                while (offset < -h / 2 && (cyclic || currentItem < count() - 1)) {
                    setCurrentItem(currentItem + 1);
                    offset += h;
                }
                // At either end of a non-cyclic wheel, a drag past the last item is dropped so
                // rows cannot slide beyond it.
                if (!cyclic && ((currentItem == 0 && offset > 0) || (currentItem == count() - 1 && offset < 0))) {
                    offset = 0;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the rows jump back to rest without animation, leaving as chosen
                // whichever item last crossed the middle.
                offset = 0;
                invalidate();
                for (OnWheelScrollListener l : scrollingListeners) {
                    l.onScrollingFinished(this);
                }
                break;
        }
        // Returning true keeps the following move and up events coming to this view.
        return true;
    }
}
