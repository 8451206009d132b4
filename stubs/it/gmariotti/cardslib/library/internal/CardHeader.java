// Stand-in for cardslib CardHeader: a card's header, inflated from its inner layout.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    protected int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mInnerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public View getInnerView(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(mInnerLayout, parent, false);
        parent.addView(view);
        // The base setupInnerViewElements here is empty, so mTitle is never shown, while
        // cardslib's default puts the title into the header's title view.
        setupInnerViewElements(parent, view);
        return view;
    }

    // each header fills its own layout
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
