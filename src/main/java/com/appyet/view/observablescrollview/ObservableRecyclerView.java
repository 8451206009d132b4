/*
 * Keeps a running offset by adding each onScrolled dy, so scrollY is relative to where the view
 * started rather than measured from the rows. onInterceptTouchEvent marks the start of a gesture,
 * onScrolled reports the offset and tracks the direction, and onTouchEvent reports the end. For
 * context menus it records the long-pressed child's adapter position and item id, then returns
 * that record from getContextMenuInfo.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that tells its ObservableScrollViewCallbacks how far it has scrolled and, when the
 * finger lifts, which way (UP: the content moved up, DOWN: back towards the top). A context menu
 * opened for one of its rows carries an AdapterContextMenuInfo with the row's adapter position.
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    private int scrollY;
    private int prevScrollY;
    private ScrollState scrollState = ScrollState.STOP;
    private boolean firstScroll;
    private boolean dragging;
    private AdapterView.AdapterContextMenuInfo contextMenuInfo;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        callbacks = listener;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // This is added before the callbacks check, so the offset keeps counting while no
        // callbacks are set; prevScrollY only follows it while they are.
        scrollY += dy;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            firstScroll = false;
            // A dy of 0 leaves the direction as it was.
            if (prevScrollY < scrollY) {
                scrollState = ScrollState.UP;
            } else if (scrollY < prevScrollY) {
                scrollState = ScrollState.DOWN;
            }
            prevScrollY = scrollY;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_DOWN goes through onInterceptTouchEvent even when a child ends up handling the
        // touch, so the start of the gesture is caught here. Resetting to STOP means a tap with no
        // scroll reports STOP.
        if (callbacks != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            firstScroll = true;
            dragging = true;
            scrollState = ScrollState.STOP;
            callbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            int action = ev.getActionMasked();
            // Up and cancel reach onTouchEvent only when the RecyclerView itself is handling the
            // gesture, as it is after intercepting a drag.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                firstScroll = false;
                callbacks.onUpOrCancelMotionEvent(scrollState);
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // The && short-circuits: when the view is not a bound child, no menu is shown and the
        // stored info stays as it was.
        return prepareContextMenu(originalView) && super.showContextMenuForChild(originalView);
    }

    @Override
    public boolean showContextMenuForChild(View originalView, float x, float y) {
        return prepareContextMenu(originalView) && super.showContextMenuForChild(originalView, x, y);
    }

    private boolean prepareContextMenu(View originalView) {
        int position = getChildAdapterPosition(originalView);
        if (position == NO_POSITION) {
            return false;
        }
        // getChildItemId gives NO_ID when the adapter has no stable ids.
        contextMenuInfo = new AdapterView.AdapterContextMenuInfo(originalView, position, getChildItemId(originalView));
        return true;
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Returns the info from the last prepared child, or null before any has been prepared.
        return contextMenuInfo;
    }
}
