/*
 * Stand-in for AndroidSwipeLayout (com.daimajia.swipe), which no registry here serves: only what
 * the app's adapters and layouts use. The last child is the surface, the first the actions under
 * it; a swipe to the left slides the surface open by the width of the actions, to the right
 * closes it, and a tap clicks the row's list item.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    public interface OnOpenChangeListener {
        void onOpenChanged(SwipeLayout layout, boolean open);
    }

    private final int touchSlop;
    private float downX;
    private boolean open;
    private OnOpenChangeListener listener;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnOpenChangeListener(OnOpenChangeListener listener) {
        this.listener = listener;
    }

    public void open() {
        setOpen(true);
    }

    public void close() {
        setOpen(false);
    }

    private void setOpen(boolean value) {
        if (getChildCount() < 2) return;
        View surface = getChildAt(getChildCount() - 1);
        View actions = getChildAt(0);
        surface.setTranslationX(value ? -actions.getWidth() : 0);
        if (open != value) {
            open = value;
            if (listener != null) listener.onOpenChanged(this, value);
        }
    }

    /** A tap on the row is a click of its list item, as the list would have taken it. */
    private void tapRow() {
        if (!(getParent() instanceof AdapterView)) return;
        AdapterView<?> list = (AdapterView<?>) getParent();
        int position = list.getPositionForView(this);
        if (position != AdapterView.INVALID_POSITION) {
            list.performItemClick(this, position, list.getItemIdAtPosition(position));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downX = ev.getX();
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                if (dx < -touchSlop) open();
                else if (dx > touchSlop) close();
                else tapRow();
                return true;
            default:
                return true;
        }
    }
}
