// Stand-in for Material Snackbar: a bar with a message and an optional action button, added at the bottom of a parent.
package com.google.android.material.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static WeakReference<Snackbar> sCurrent = new WeakReference<>(null);

    private final ViewGroup mParent;
    private final LinearLayout mView;
    private final TextView mText;
    private final Button mAction;
    private final int mDuration;
    private boolean mShown;
    private final Runnable mTimeout = this::dismiss;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        Context context = parent.getContext();
        mParent = parent;
        mDuration = duration;
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        mView = new LinearLayout(context);
        mView.setOrientation(LinearLayout.HORIZONTAL);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setBackgroundColor(0xFF323232);
        mView.setPadding(pad, pad / 2, pad, pad / 2);
        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setText(text);
        mView.addView(mText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mAction = new Button(context);
        mAction.setVisibility(View.GONE);
        mView.addView(mAction, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        return new Snackbar(parent, text, duration);
    }

    /** The nearest frame (or coordinator) from the view up; else the view itself if a group, else its parent. */
    private static ViewGroup findParent(View view) {
        for (View v = view; v != null; ) {
            if (v instanceof FrameLayout || v.getClass().getName().endsWith("CoordinatorLayout")) {
                return (ViewGroup) v;
            }
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        if (view instanceof ViewGroup) {
            return (ViewGroup) view;
        }
        return view != null && view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
    }

    public Snackbar setTextColor(int color) {
        mText.setTextColor(color);
        return this;
    }

    public Snackbar setAction(int resId, View.OnClickListener listener) {
        return setAction(mView.getResources().getText(resId), listener);
    }

    public Snackbar setAction(CharSequence text, View.OnClickListener listener) {
        if (text == null || text.length() == 0 || listener == null) {
            mAction.setVisibility(View.GONE);
            mAction.setOnClickListener(null);
        } else {
            mAction.setText(text);
            mAction.setVisibility(View.VISIBLE);
            mAction.setOnClickListener(v -> {
                listener.onClick(v);
                dismiss();
            });
        }
        return this;
    }

    public Snackbar setActionTextColor(int color) {
        mAction.setTextColor(color);
        return this;
    }

    public View getView() {
        return mView;
    }

    public boolean isShown() {
        return mShown;
    }

    /** Adds the bar to its parent (replacing any other shown bar) and removes it after the duration. */
    public void show() {
        Snackbar current = sCurrent.get();
        if (current != null && current != this) {
            current.dismiss();
        }
        sCurrent = new WeakReference<>(this);
        if (!mShown) {
            ViewGroup.LayoutParams lp = mParent instanceof FrameLayout
                    ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
                    : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mParent.addView(mView, lp);
            mShown = true;
        }
        mView.removeCallbacks(mTimeout);
        if (mDuration != LENGTH_INDEFINITE) {
            long ms = mDuration == LENGTH_SHORT ? 1500 : mDuration == LENGTH_LONG ? 2750 : mDuration;
            mView.postDelayed(mTimeout, ms);
        }
    }

    public void dismiss() {
        mView.removeCallbacks(mTimeout);
        if (mShown) {
            mShown = false;
            mParent.removeView(mView);
        }
        if (sCurrent.get() == this) {
            sCurrent.clear();
        }
    }
}
