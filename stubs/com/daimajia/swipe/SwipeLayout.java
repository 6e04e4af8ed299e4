// Stands in for the SwipeLayout view library: a FrameLayout whose child 0 is the bottom view and
// child 1 the surface. Dragging the surface to the left uncovers the bottom view (open when
// dragged past half its width); taps still reach the click listeners.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public enum Status {Middle, Open, Close}

    private final int touchSlop;
    private boolean swipeEnabled = true;
    private boolean dragging;
    private float downX;
    private float startX;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public Status getOpenStatus() {
        float x = getChildAt(1).getTranslationX();
        return x == 0 ? Status.Close : x == -getChildAt(0).getWidth() ? Status.Open : Status.Middle;
    }

    public void close() {
        // Shuts at once, whereas the library's close() animates the surface back.
        getChildAt(1).setTranslationX(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            startX = getChildAt(1).getTranslationX();
        }
        return swipeEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = getChildAt(1);
        int width = getChildAt(0).getWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startX = surface.getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (swipeEnabled && (dragging || Math.abs(ev.getX() - downX) > touchSlop)) {
                    if (!dragging) {
                        // A drag is no tap: the press is cancelled.
                        dragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    surface.setTranslationX(Math.max(-width, Math.min(0, startX + ev.getX() - downX)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Settles instantly, whereas the library animates the surface to its open or
                    // closed place.
                    surface.setTranslationX(surface.getTranslationX() < -width / 2f ? -width : 0);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev) || swipeEnabled;
    }
}
