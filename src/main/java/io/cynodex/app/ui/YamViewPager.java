/*
 * A ViewPager that lets maps inside it take horizontal drags and whose paging by touch can be
 * switched off.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.MapView;

public class YamViewPager extends ViewPager {
    private boolean swipeable = true;
    public YamViewPager(Context context) {
        super(context);
    }

    public YamViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning true tells the pager that the child can scroll, so a drag over a map moves the
        // map instead of turning the page.
        if (v instanceof MapView) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When swipeable is false, both touch methods return false without calling super, so the
        // pager neither pages nor claims gestures and children still get touches.
        return this.swipeable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.swipeable && super.onInterceptTouchEvent(event);

    }

    @Override
    public boolean canScrollHorizontally(int direction) {

        // Also reports no horizontal scroll while swiping is off.
        return this.swipeable && super.canScrollHorizontally(direction);

    }

    public boolean isSwipeable() {
        return swipeable;
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }
}
