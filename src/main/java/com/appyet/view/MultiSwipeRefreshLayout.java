/*
 * Overrides only the check the base layout makes before it starts a pull, so any listed child that
 * is visible and already at its top allows the gesture.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull starts when a visible one of its swipeable children
 * (found by id) is scrolled to its top, so a list or its empty view can sit in it.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call this after the children exist, because ids are looked up only once here; an id that is
     * not found leaves a null entry, which canChildScrollUp skips.
     */
    public void setSwipeableChildren(int... ids) {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren != null) {
            for (View view : swipeableChildren) {
                if (view != null && view.isShown() && !view.canScrollVertically(-1)) {
                    return false;
                }
            }
        }
        return true;
    }
}
