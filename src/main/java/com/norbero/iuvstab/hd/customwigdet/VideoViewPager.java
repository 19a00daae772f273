/*
 * A ViewPager whose paging can be switched off with setNoScroll, and which does not take a gesture
 * away from the current page while that page's isOnTouch flag is set. initVideoPageView supplies
 * the page list, which is indexed by getCurrentItem on each intercept.
 */
package com.norbero.iuvstab.hd.customwigdet;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.List;

public class VideoViewPager extends ViewPager {
    
    private static final String TAG = VideoViewPager.class.getSimpleName();
    private boolean isNoScroll = false;
    
    private List<MultiViewLayout> pageViews;
    
    public VideoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent arg0) {
        // While locked, returning false here and in onInterceptTouchEvent leaves touches to the
        // children and stops swipes.
        if (isNoScroll) {
            return false;
        } else {
            // Any exception from the superclass is swallowed and reported as an unhandled event.
            try {
                return super.onTouchEvent(arg0);
            } catch (Exception e) {
                return false;
            }
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent arg0) {
        if (isNoScroll) {
            return false;
        } else {
            // let the current page keep the touch while it is handling one
            if (pageViews != null) {
                // The list must hold an entry at the current item index, or get throws.
                MultiViewLayout layout = pageViews.get(getCurrentItem());
                if (layout.isOnTouch) {
                    return false;
                }
            }
            return super.onInterceptTouchEvent(arg0);
            
        }
    }
    
    public VideoViewPager(Context context) {
        super(context);
    }
    
    public void initVideoPageView(List<MultiViewLayout> pageViews) {
        this.pageViews = pageViews;
    }
    
    public void setNoScroll(boolean noScroll) {
        this.isNoScroll = noScroll;
    }
}
