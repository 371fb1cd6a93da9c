/*
 * A WebView that acts as a nested scrolling child, so a support-library parent can share its
 * vertical drags. Every NestedScrollingChild call is forwarded to a NestedScrollingChildHelper
 * created in each constructor, using touch-type scrolling. onTouchEvent splits each drag into
 * three steps: a pre-scroll offer to the parent, a local share, and a post-scroll report of the
 * remainder. It also tracks how far the parent moved this view in the window, so later events are
 * shifted to stay consistent.
 */
package com.selroren.dsfchgktjigbf;

import android.content.Context;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Last touch Y in view coordinates, adjusted for window shifts so that the next delta measures
     * finger motion only.
     */
    private int lastY;
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Window offset accumulated since ACTION_DOWN. It is added to each copied event so the WebView
     * sees steady coordinates while the view itself moves.
     */
    private int scrollOffsetY;
    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChildHelper();
    }

    /**
     * Both constructors call this, because every nested scrolling override below dereferences
     * childHelper.
     */
    private void initChildHelper() {
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    // NestedScrollingChild

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
                                        int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        // Reads the helper's enabled flag.
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        // Only ACTION_MOVE passes this shifted copy to the WebView; DOWN and the ending actions
        // pass the original event.
        MotionEvent trackedEvent = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) scrollOffsetY = 0;
        final int y = (int) ev.getY();
        trackedEvent.offsetLocation(0, scrollOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. For example, lastY 300 and y 280 give a
                // deltaY of 20.
                int deltaY = lastY - y;
                // The parent gets the first claim on the delta, and whatever it consumes is
                // removed before the local share is worked out.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    scrollOffsetY += scrollOffset[1];
                }

                // Scroll locally as far as possible and hand the rest to the nested parent
                final int oldY = getScrollY();
                // Subtracting the window shift stops the next delta from counting movement caused
                // by the parent moving this view.
                lastY = y - scrollOffset[1];
                // The local share is clamped only at the top. With scrollY 10 and deltaY -25, newY
                // is 0, dyConsumed is -10 and dyUnconsumed is -15, which is reported to the
                // parent.
                final int newY = Math.max(0, oldY + deltaY);
                final int dyConsumed = newY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    scrollOffsetY += scrollOffset[1];
                }
                result = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            // A second finger going down or up also ends the nested scroll, so later moves in that
            // gesture find no parent to dispatch to.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                stopNestedScroll();
                result = super.onTouchEvent(ev);
                break;
        }
        // Actions not listed above return false without reaching the WebView.
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
