// Stand-in for cardslib CardHeader: a card's header, inflated from its inner layout (or a plain title).
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CardHeader {
    protected Context mContext;
    protected int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context) {
        this(context, 0);
    }

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Inflates the inner layout (a title text when there is none) into parent and fills it. */
    public View getInnerView(Context context, ViewGroup parent) {
        View view = mInnerLayout != 0
                ? LayoutInflater.from(context).inflate(mInnerLayout, parent, false)
                : new TextView(context);
        parent.addView(view);
        setupInnerViewElements(parent, view);
        return view;
    }

    public void setupInnerViewElements(ViewGroup parent, View view) {
        if (view instanceof TextView) {
            ((TextView) view).setText(mTitle);
        }
    }
}
