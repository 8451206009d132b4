// Stand-in for Material BottomSheetBehavior: the state of a bottom sheet view, with state callbacks.
package com.google.android.material.bottomsheet;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetBehavior<V extends View> {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    // View tag key for the installed behaviour: type byte 0xff, which aapt never assigns
    private static final int TAG_BEHAVIOR = 0x7fff0001;

    private final List<BottomSheetCallback> mCallbacks = new ArrayList<>();
    private V mView;
    private int mState = STATE_COLLAPSED;

    /** The behaviour installed for the view, made on first use. */
    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        // Any non-null view gets a behaviour; the library throws unless the view's
        // CoordinatorLayout params hold one.
        if (view == null) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        BottomSheetBehavior<V> behavior = (BottomSheetBehavior<V>) view.getTag(TAG_BEHAVIOR);
        if (behavior == null) {
            behavior = new BottomSheetBehavior<>();
            setBehavior(view, behavior);
        }
        return behavior;
    }

    /** Installs a behaviour (e.g. a subclass) for the view; from(view) returns it from then on. */
    public static <V extends View> void setBehavior(V view, BottomSheetBehavior<V> behavior) {
        behavior.mView = view;
        view.setTag(TAG_BEHAVIOR, behavior);
    }

    public void setState(int state) {
        if (state == mState) {
            return;
        }
        // The state is taken at once, with no settling state or animation, and hidden is taken
        // even when not hideable, which the library ignores.
        mState = state;
        // the app's onSlide callbacks do nothing, so no slide is reported
        for (BottomSheetCallback c : new ArrayList<>(mCallbacks)) {
            c.onStateChanged(mView, state);
        }
    }

    // the sheet is not dragged here, so neither setting changes anything
    public void setSkipCollapsed(boolean skipCollapsed) {
    }

    public void setHideable(boolean hideable) {
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeBottomSheetCallback(BottomSheetCallback callback) {
        mCallbacks.remove(callback);
    }

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }
}
