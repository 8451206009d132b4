/*
 * Installs its own scroll listener on the base ListView and calls the caller's listener from
 * inside it, so offset tracking runs on every onScroll without taking the caller's slot.
 * trackScroll turns the first visible position and the remembered row heights into a pixel offset.
 * dispatchTouchEvent sets the gesture flags that each offset report carries. Nothing is tracked or
 * reported until setScrollViewCallbacks has been called.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that tells its ObservableScrollViewCallbacks of touches and of its scroll offset, and
 * on release which way the content last moved: UP when it moved up (towards the end), DOWN when it
 * moved down.
 */
public class ObservableListView extends ListView {
    private ObservableScrollViewCallbacks callbacks;
    private OnScrollListener userScrollListener;
    /** Known row heights by position, for the offset of the rows above the first visible one. */
    private final SparseIntArray rowHeights = new SparseIntArray();
    /**
     * -1 means no offset has been measured yet; the first measurement only seeds this value and
     * reports nothing.
     */
    private int prevScrollY = -1;
    private int scrollY;
    /**
     * True from a finger-down until the first offset change after it has been reported.
     */
    private boolean firstScroll;
    private boolean dragging;
    private ScrollState scrollState = ScrollState.STOP;

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Calls super so the internal listener really gets installed, because this class's own
        // setOnScrollListener only stores the caller's listener.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                if (userScrollListener != null) {
                    userScrollListener.onScrollStateChanged(view, state);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (userScrollListener != null) {
                    userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                trackScroll(firstVisibleItem);
            }
        });
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** The listener is kept and called before the offset is tracked. */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        userScrollListener = listener;
    }

    private void trackScroll(int firstVisibleItem) {
        // Returns early while no callbacks are set or the list has no rows, so heights are
        // recorded only while someone is listening.
        if (callbacks == null || getChildCount() == 0) {
            return;
        }
        // Records each visible row's height under its adapter position; the map keeps the heights
        // of rows scrolled past, so later offsets can add them up.
        for (int i = 0; i < getChildCount(); i++) {
            rowHeights.put(firstVisibleItem + i, getChildAt(i).getHeight());
        }
        View first = getChildAt(0);
        int above = 0;
        for (int position = 0; position < firstVisibleItem; position++) {
            // A position that was never measured counts as the height of the first visible row.
            above += rowHeights.get(position, first.getHeight());
        }
        // getTop is 0 or negative when the first row is partly scrolled off. For example, with
        // rows 0 to 2 measured at 100 px and row 3 first visible at top -40, the offset is 300 -
        // (-40) = 340.
        scrollY = above - first.getTop();
        if (prevScrollY < 0) {
            prevScrollY = scrollY;
        }
        if (scrollY != prevScrollY) {
            // A larger offset means the content moved up, towards the end of the list.
            scrollState = scrollY > prevScrollY ? ScrollState.UP : ScrollState.DOWN;
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            firstScroll = false;
            prevScrollY = scrollY;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                // The flags are set before super dispatches the event, so any scroll this event
                // causes reports dragging and firstScroll as true.
                case MotionEvent.ACTION_DOWN:
                    firstScroll = true;
                    dragging = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    firstScroll = false;
                    // Reports the direction of the last offset change, which can come from an
                    // earlier gesture if this one did not move the list.
                    callbacks.onUpOrCancelMotionEvent(scrollState);
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
