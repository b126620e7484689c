// Stand-in for daimajia AndroidSwipeLayout: a FrameLayout with two children, the bottom view first
// and the surface last. The bottom view waits past the right edge; dragging the surface left pulls
// both along, and on release the layout opens fully (onOpen) or closes, whichever is nearer.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    /** The innermost layout under the finger: only it may drag, so nested layouts swipe apart. */
    private static SwipeLayout touched;

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private VelocityTracker velocity;
    private float downX, downY;
    private int offset, startOffset;
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** PullOut is the only mode here. */
    public void setShowMode(ShowMode mode) {
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /** Closes at once. */
    public void close(boolean smooth) {
        // The smooth flag is ignored here, while the library animates the close when it is true.
        moveTo(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getChildAt(0);
        // Child 0 always waits past the right edge here, while the library takes the edge from the
        // bottom view's layout_gravity or addDrag.
        bottomView.layout(right - left, 0, right - left + bottomView.getMeasuredWidth(), bottom - top);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (!track(event)) {
            super.onTouchEvent(event);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            velocity.computeCurrentVelocity(1000);
            for (SwipeListener listener : new ArrayList<>(listeners)) {
                listener.onHandRelease(this, velocity.getXVelocity(), velocity.getYVelocity());
            }
            int width = getChildAt(0).getWidth();
            // Only the position decides open or closed here, and the measured velocity goes
            // unused, while the library also opens or closes on a fast enough fling.
            moveTo(offset < -width / 2 ? -width : 0);
        }
        return true;
    }

    /** Follows the gesture; true while the surface is being dragged. */
    private boolean track(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            startOffset = offset;
            dragging = false;
            touched = this;
            velocity = VelocityTracker.obtain();
        }
        velocity.addMovement(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - downX;
            if (!dragging && touched == this && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                // No click or long click once the surface moves.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            if (dragging) moveTo(Math.max(-getChildAt(0).getWidth(), Math.min(0, startOffset + (int) dx)));
        }
        return dragging;
    }

    private void moveTo(int to) {
        int open = -getChildAt(0).getWidth();
        if (to == offset) return;
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (offset == 0) listener.onStartOpen(this);
            else if (offset == open) listener.onStartClose(this);
        }
        offset = to;
        getChildAt(0).setTranslationX(to);
        getChildAt(1).setTranslationX(to);
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onUpdate(this, to, 0);
            if (to == open) listener.onOpen(this);
            else if (to == 0) listener.onClose(this);
        }
    }

    public enum ShowMode {
        PullOut
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }
}
