/*
 * Replacement for the AndroidSwipeLayout library (SwipeLayout). A row whose front view (the last
 * child) slides to the left under the finger and pulls out the view behind it (the first child,
 * e.g. a delete button) from the right edge. Released past half way or flung left it opens,
 * otherwise it closes. A tap on a closed row inside a list is handed to the list as an item click.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /**
     * Only PullOut exists in this stub; the library also has LayDown, where the view behind stays
     * still under the front view.
     */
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

    private enum Status {
        CLOSE, MIDDLE, OPEN
    }

    private final ViewDragHelper dragHelper;
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private Status lastStatus = Status.CLOSE;
    private int offset;
    private float downX;
    private float downY;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return getChildCount() > 1 && (child == getSurfaceView() || child == getBottomView());
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getBottomWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Unlike the library, which can open from any of the four edges, this stub only
                // drags left to show the first child at the right edge; with a 120 px wide back
                // view and no padding, the front view stays between -120 and 0.
                if (child == getSurfaceView())
                    return Math.max(getPaddingLeft() - getBottomWidth(), Math.min(getPaddingLeft(), left));
                int right = getPaddingLeft() + getSurfaceView().getWidth();
                return Math.max(right - getBottomWidth(), Math.min(right, left));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Vertical moves stay at the current top, so this stub has no top or bottom swipe.
                return child.getTop();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                View surface = getSurfaceView();
                View bottom = getBottomView();
                if (changedView == surface)
                    bottom.offsetLeftAndRight(dx);
                else
                    surface.offsetLeftAndRight(dx);
                offset = surface.getLeft() - getPaddingLeft();
                dispatchSwipeEvent();
                invalidate();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                for (SwipeListener l : new ArrayList<>(listeners))
                    l.onHandRelease(SwipeLayout.this, xvel, yvel);
                boolean open = xvel < 0 || (xvel == 0 && -offset > getBottomWidth() / 2);
                settleTo(open ? -getBottomWidth() : 0);
            }
        });
    }

    /**
     * The mode is stored but never read here; layout always pulls the view behind out, whatever
     * mode is set.
     */
    public void setShowMode(ShowMode mode) {
        this.showMode = mode;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void close() {
        if (getChildCount() < 2)
            return;
        if (ViewCompat.isLaidOut(this)) {
            settleTo(0);
        } else {
            offset = 0;
            dispatchSwipeEvent();
            requestLayout();
        }
    }

    private void settleTo(int targetOffset) {
        if (dragHelper.smoothSlideViewTo(getSurfaceView(), getPaddingLeft() + targetOffset, getSurfaceView().getTop()))
            ViewCompat.postInvalidateOnAnimation(this);
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildAt(0);
    }

    private int getBottomWidth() {
        return getChildCount() > 1 ? getBottomView().getMeasuredWidth() : 0;
    }

    private Status currentStatus() {
        if (offset == 0)
            return Status.CLOSE;
        return -offset >= getBottomWidth() ? Status.OPEN : Status.MIDDLE;
    }

    private void dispatchSwipeEvent() {
        Status status = currentStatus();
        List<SwipeListener> ls = new ArrayList<>(listeners);
        for (SwipeListener l : ls)
            l.onUpdate(this, offset, 0);
        if (status == lastStatus)
            return;
        for (SwipeListener l : ls) {
            if (lastStatus == Status.CLOSE)
                l.onStartOpen(this);
            else if (lastStatus == Status.OPEN)
                l.onStartClose(this);
            if (status == Status.OPEN)
                l.onOpen(this);
            else if (status == Status.CLOSE)
                l.onClose(this);
        }
        lastStatus = status;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() < 2)
            return;
        // PullOut: the view behind sits against the right edge of the front view and moves with it.
        View surface = getSurfaceView();
        View behind = getBottomView();
        int l = getPaddingLeft() + offset;
        int t = getPaddingTop();
        surface.layout(l, t, l + surface.getMeasuredWidth(), t + surface.getMeasuredHeight());
        behind.layout(surface.getRight(), t, surface.getRight() + behind.getMeasuredWidth(), t + behind.getMeasuredHeight());
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true))
            ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2)
            return false;
        trackDrag(ev);
        return dragHelper.shouldInterceptTouchEvent(ev) || dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2)
            return super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        trackDrag(ev);
        dragHelper.processTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP && !dragging) {
            if (currentStatus() == Status.CLOSE)
                performRowClick();
            else
                close();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            dragging = false;
        return true;
    }

    /**
     * A drag starts once the finger has moved past the touch slop more sideways than up or down;
     * from then on the list around the row may not take the gesture for scrolling.
     */
    private void trackDrag(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                dragging = true;
                ViewParent parent = getParent();
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void performRowClick() {
        ViewParent parent = getParent();
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(this);
            if (position != AdapterView.INVALID_POSITION)
                list.performItemClick(this, position, list.getItemIdAtPosition(position));
        } else {
            performClick();
        }
    }
}
