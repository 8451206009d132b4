// Stand-in for cardslib LinearListView: a vertical LinearLayout holding a card's list rows.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Takes no adapter or item-click listener here, unlike cardslib's LinearListView.
 */
public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
