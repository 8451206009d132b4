/*
 * Called from the two list views' touch and scroll handlers. scrollY is a pixel offset,
 * firstScroll marks the first report after a finger-down, and dragging stays true while the finger
 * is down.
 */
package com.appyet.view.observablescrollview;

/** Told of a list's scrolling by ObservableListView and ObservableRecyclerView. */
public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
