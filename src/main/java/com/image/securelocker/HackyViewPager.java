/*
 * A ViewPager whose lock flag, flipped by toggleLock, makes both touch methods report the event as
 * unhandled without asking the base class.
 */
package com.image.securelocker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The viewer's ViewPager. While it is locked, swipes do not turn the page.
 */
public class HackyViewPager extends ViewPager {

    private boolean mLocked;

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When locked, the && short-circuits and super is never called, so the pager neither
        // starts a drag nor takes the gesture from its pages.
        return !mLocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !mLocked && super.onTouchEvent(ev);
    }

    public void toggleLock() {
        mLocked = !mLocked;
    }

    public boolean isLocked() {
        return mLocked;
    }
}
