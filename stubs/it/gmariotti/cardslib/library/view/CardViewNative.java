// Stand-in for cardslib CardViewNative: shows a Card as its header view above the card's inner view (the rows of a CardWithList).
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;

public class CardViewNative extends FrameLayout {
    private Card mCard;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        if (card == null) {
            return;
        }
        // Builds only the header and inner view, while cardslib's CardViewNative inflates a full
        // card layout with thumbnail and expand areas.
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (card.getCardHeader() != null) {
            FrameLayout header = new FrameLayout(getContext());
            content.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            card.getCardHeader().getInnerView(getContext(), header);
        }
        card.getInnerView(getContext(), content);
    }

    public Card getCard() {
        return mCard;
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
