// Stand-in for cardslib CardWithList: a card with a header and one row per list object, each row clickable.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

public abstract class CardWithList extends Card {
    protected List<ListObject> mListObjects = new ArrayList<>();

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        CardHeader header = initCardHeader();
        if (header != null) {
            addCardHeader(header);
        }
        List<ListObject> children = initChildren();
        mListObjects = children != null ? children : new ArrayList<>();
        initCard();
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    public abstract int getChildLayoutId();

    @Override
    public View getInnerView(Context context, ViewGroup parent) {
        LinearListView list = new LinearListView(context);
        parent.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < mListObjects.size(); i++) {
            ListObject object = mListObjects.get(i);
            View row = inflater.inflate(getChildLayoutId(), list, false);
            View filled = setupChildView(i, object, row, list);
            View shown = filled != null ? filled : row;
            list.addView(shown);
            int position = i;
            if (object.getOnItemClickListener() != null) {
                shown.setOnClickListener(v -> object.getOnItemClickListener().onItemClick(list, v, position, object));
            }
        }
        return list;
    }

    /**
     * Declares only the click-listener getter, unlike cardslib's ListObject, which also has id,
     * parent-card and swipe methods.
     */
    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        protected OnItemClickListener mOnItemClickListener;

        /**
         * parentCard is ignored here, while cardslib's DefaultListObject keeps it as its parent
         * card.
         */
        public DefaultListObject(Card parentCard) {
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }
    }
}
