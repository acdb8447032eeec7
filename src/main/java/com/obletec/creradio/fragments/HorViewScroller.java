/*
 * A ViewPager whose paging can be turned off with setScrollingEnabled; while it is off, the pager
 * neither handles nor intercepts touches. While it is on, it follows horizontal drags to decide
 * whether the parent may take over the gesture, and only a rightward drag on the first page is
 * left to the parent.
 */
package com.obletec.creradio.fragments;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class HorViewScroller extends ViewPager {
    private float xPrev;
    private float dx;
    private boolean mScrollable = true;

    public HorViewScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        this.mScrollable = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (this.mScrollable) {
            int act = MotionEventCompat.getActionMasked(event);

            switch (act) {
                case MotionEvent.ACTION_DOWN:
                    xPrev = event.getX();
                    dx = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    // xPrev is 0 after up or cancel, and no delta is taken from it then.
                    if (xPrev > 0) {
                        dx = x - xPrev;
                    }
                    xPrev = x;
                    // A rightward drag on page 0 cannot page further, so the parent may intercept;
                    // every other move keeps the gesture here.
                    if (getCurrentItem() == 0 && dx > 0) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    } else {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    xPrev = 0;
                    dx = 0;
            }

            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return this.mScrollable ? super.onInterceptTouchEvent(ev) : false;
    }

    private class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
        private XScrollDetector() {
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A scroll counts as horizontal when its x step outweighs its y step: distanceX -12
            // with distanceY 5 gives true.
            return Math.abs(distanceX) > Math.abs(distanceY);
        }
    }
}
