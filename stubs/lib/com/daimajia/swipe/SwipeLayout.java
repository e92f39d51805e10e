// Stand-in for AndroidSwipeLayout's SwipeLayout (com.daimajia.swipe, not on Maven Central): a row
// whose last child is the surface; a horizontal drag slides the surface aside and reveals the
// bottom view given to addDrag (by default the first child), laid at the right edge.
package com.daimajia.swipe;

import android.content.Context;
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

    public enum ShowMode {
        LayDown, PullOut
    }

    /**
     * Only the right edge is offered and the surface only slides left; the library also drags from
     * the left, top and bottom edges.
     */
    public enum DragEdge {
        Right
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private View bottomView;
    private boolean swipeEnabled = true;
    private boolean open;
    private boolean dragging;
    private float downX;
    private float downY;
    private int startOffset;
    private int offset;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public void addDrag(DragEdge edge, View child) {
        bottomView = child;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        if (bottomView == null && getChildCount() > 1)
            return getChildAt(0);
        return bottomView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomChild = getBottomView();
        if (bottomChild != null && bottomChild != getSurfaceView()) {
            int width = right - left;
            int childWidth = bottomChild.getMeasuredWidth();
            int childLeft = showMode == ShowMode.LayDown ? width - childWidth : width;
            bottomChild.layout(childLeft, bottomChild.getTop(), childLeft + childWidth, bottomChild.getBottom());
        }
        setOffset(offset);
    }

    private int getDragDistance() {
        View bottomChild = getBottomView();
        return bottomChild == null || bottomChild == getSurfaceView() ? 0 : bottomChild.getWidth();
    }

    private void setOffset(int newOffset) {
        offset = newOffset;
        View surface = getSurfaceView();
        if (surface != null)
            surface.setTranslationX(offset);
        View bottomChild = getBottomView();
        if (bottomChild != null && bottomChild != surface)
            bottomChild.setTranslationX(showMode == ShowMode.PullOut ? offset : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled)
            return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            dragging = startDragIfHorizontal(ev);
        }
        return dragging;
    }

    private boolean startDragIfHorizontal(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (dragging || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)
                || getDragDistance() == 0)
            return dragging;
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        startOffset = offset;
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (open)
                listener.onStartClose(this);
            else
                listener.onStartOpen(this);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled)
            return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startDragIfHorizontal(ev)) {
                    dragging = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    int newOffset = (int) (startOffset + ev.getX() - downX);
                    setOffset(Math.max(-getDragDistance(), Math.min(0, newOffset)));
                    for (SwipeListener listener : new ArrayList<>(listeners))
                        listener.onUpdate(this, offset, 0);
                    return true;
                }
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    for (SwipeListener listener : new ArrayList<>(listeners))
                        listener.onHandRelease(this, ev.getX() - downX, ev.getY() - downY);
                    // The row snaps straight to open or closed by whether it is past half the
                    // bottom view's width; the library animates the slide and also weighs fling
                    // speed.
                    settle(-offset > getDragDistance() / 2);
                    return true;
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && !isClickable())
                    performAdapterViewItemClick();
                return super.onTouchEvent(ev);
            default:
                return super.onTouchEvent(ev);
        }
    }

    // A tap on a row that has no click listener of its own goes to the list's item click.
    private void performAdapterViewItemClick() {
        View row = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            if (position != AdapterView.INVALID_POSITION)
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
    }

    private void settle(boolean toOpen) {
        setOffset(toOpen ? -getDragDistance() : 0);
        open = toOpen;
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (toOpen)
                listener.onOpen(this);
            else
                listener.onClose(this);
        }
    }
}
