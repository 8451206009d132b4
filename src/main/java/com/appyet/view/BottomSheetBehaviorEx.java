/*
 * Adds no behaviour of its own; its constructor only presets two base-class options.
 */
package com.appyet.view;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The behaviour of MainActivity's bottom sheet frame: it can be hidden, and is hidden until
 * something is shown in it. Screens add and remove their callbacks while they are resumed.
 */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {
    public BottomSheetBehaviorEx() {
        // This is set before the state because BottomSheetBehavior ignores STATE_HIDDEN on a sheet
        // that is not hideable.
        setHideable(true);
        setState(STATE_HIDDEN);
    }
}
