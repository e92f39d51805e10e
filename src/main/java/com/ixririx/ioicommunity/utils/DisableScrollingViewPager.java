/*
 * A ViewPager whose swipe paging can be turned off. When paging is off, touches are neither
 * intercepted nor handled, so pages never change by swiping. Paging starts enabled.
 */
package com.ixririx.ioicommunity.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class DisableScrollingViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public DisableScrollingViewPager(Context context) {
        super(context);
    }

    public DisableScrollingViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(pagingEnabled){
            return super.onInterceptTouchEvent(ev);

        }
        // Returning false leaves the event to the child views instead of starting a page drag.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pagingEnabled){
            return super.onTouchEvent(ev);
        }
        return false;
    }

    /**
     * The new value applies from the next touch event onward.
     */
    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
