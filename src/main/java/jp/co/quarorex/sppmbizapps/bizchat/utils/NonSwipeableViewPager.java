/*
 * A ViewPager that never reacts to touch. onInterceptTouchEvent returns false, so child views
 * still receive touches, and onTouchEvent returns false, so drags never move pages. Pages change
 * through calls such as setCurrentItem.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * スワイプでページを切り替えない ViewPager（タブからのみ切り替える）
 */
public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
