// Stand-in for cardslib Card: a card model with an optional header, drawn by CardViewNative.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class Card {
    protected Context mContext;
    protected CardHeader mCardHeader;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void addCardHeader(CardHeader cardHeader) {
        mCardHeader = cardHeader;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    /** Adds the card's body to parent and returns it; a plain card has none. */
    public View getInnerView(Context context, ViewGroup parent) {
        // Returns null and adds nothing, unlike cardslib, which inflates the card's inner layout
        // into parent.
        return null;
    }
}
