// Stand-in for Material Snackbar: a bar with a message and an optional action button, added at the bottom of a parent.
package com.google.android.material.snackbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class Snackbar {
    private static WeakReference<Snackbar> sCurrent = new WeakReference<>(null);

    private final FrameLayout mParent;
    private final LinearLayout mView;
    private final TextView mText;
    private final Button mAction;
    private final int mDuration;
    private boolean mShown;
    private final Runnable mTimeout = this::dismiss;

    private Snackbar(FrameLayout parent, CharSequence text, int duration) {
        Context context = parent.getContext();
        mParent = parent;
        mDuration = duration;
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        mView = new LinearLayout(context);
        mView.setOrientation(LinearLayout.HORIZONTAL);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setPadding(pad, pad / 2, pad, pad / 2);
        mText = new TextView(context);
        mText.setText(text);
        mView.addView(mText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mAction = new Button(context);
        mAction.setVisibility(View.GONE);
        mView.addView(mAction, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The app passes its main frame, at whose bottom the bar shows for the duration in milliseconds. */
    public static Snackbar make(View view, CharSequence text, int duration) {
        // Only the view itself is accepted; the library walks up from it to a CoordinatorLayout or
        // the content frame.
        if (!(view instanceof FrameLayout)) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        return new Snackbar((FrameLayout) view, text, duration);
    }

    public Snackbar setTextColor(int color) {
        mText.setTextColor(color);
        return this;
    }

    public Snackbar setAction(int resId, View.OnClickListener listener) {
        CharSequence text = mView.getResources().getText(resId);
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

    /** Adds the bar to its parent (replacing any other shown bar) and removes it after the duration. */
    public void show() {
        Snackbar current = sCurrent.get();
        if (current != null && current != this) {
            current.dismiss();
        }
        sCurrent = new WeakReference<>(this);
        if (!mShown) {
            mParent.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            mShown = true;
        }
        mView.removeCallbacks(mTimeout);
        // The duration is taken as milliseconds, so a negative value, which the library reads as a
        // length constant such as indefinite, dismisses the bar at once here.
        mView.postDelayed(mTimeout, mDuration);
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
