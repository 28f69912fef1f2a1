/*
 * Stand-in for the Android Support Library's DrawerLayout (not served by any registry reachable
 * here; support-v4 r7 predates it); only the members this app calls. Children whose
 * layout_gravity is left/start or right/end are drawers: invisible until opened. Opening and
 * closing are immediate (no slide animation); the listener hears the same calls as with the real one.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    private static final int STATE_IDLE = 0, STATE_SETTLING = 2;

    private DrawerListener listener;
    private int lockLeft, lockRight;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public void setDrawerLockMode(int lockMode, int gravity) {
        int side = absolute(gravity);
        if (side == Gravity.LEFT) lockLeft = lockMode;
        else if (side == Gravity.RIGHT) lockRight = lockMode;
        View drawer = findDrawer(side);
        if (lockMode == LOCK_MODE_LOCKED_CLOSED && drawer != null && drawer.getVisibility() == VISIBLE)
            close(drawer);
    }

    public void openDrawer(int gravity) {
        int side = absolute(gravity);
        View drawer = findDrawer(side);
        // When no drawer has that gravity this stub returns quietly, unlike the real DrawerLayout,
        // which throws IllegalArgumentException. The stub also refuses to open a
        // LOCK_MODE_LOCKED_CLOSED drawer, whereas the real class still lets the app open it in
        // code and blocks only the user.
        if (drawer == null || drawer.getVisibility() == VISIBLE
                || (side == Gravity.LEFT ? lockLeft : lockRight) == LOCK_MODE_LOCKED_CLOSED)
            return;
        drawer.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onDrawerStateChanged(STATE_SETTLING);
            listener.onDrawerSlide(drawer, 1f);
            listener.onDrawerOpened(drawer);
            listener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && child.getVisibility() == VISIBLE) close(child);
        }
    }

    private void close(View drawer) {
        drawer.setVisibility(INVISIBLE);
        if (listener != null) {
            listener.onDrawerStateChanged(STATE_SETTLING);
            listener.onDrawerSlide(drawer, 0f);
            listener.onDrawerClosed(drawer);
            listener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    // drawers start closed, whether inflated or added later
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child)) child.setVisibility(INVISIBLE);
    }

    // a touch on the content beside an open drawer closes it
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (isDrawer(child) && child.getVisibility() == VISIBLE
                        && (ev.getX() < child.getLeft() || ev.getX() >= child.getRight())) {
                    closeDrawers();
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private int absolute(int gravity) {
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawer(View child) {
        int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) return false;
        int side = absolute(gravity);
        return side == Gravity.LEFT || side == Gravity.RIGHT;
    }

    private View findDrawer(int side) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && absolute(((FrameLayout.LayoutParams) child.getLayoutParams()).gravity) == side)
                return child;
        }
        return null;
    }
}
