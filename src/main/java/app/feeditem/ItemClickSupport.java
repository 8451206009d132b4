/*
 * Gives every row of a RecyclerView the same two listener objects. They look up the row's adapter
 * position at click time, so recycled and moved rows report where they are now. The constructor
 * stores the instance in the list's tag and registers for child attach events. addTo returns that
 * stored instance, so repeated calls on one list share it. Setting a listener also covers the rows
 * already on screen.
 */
package app.feeditem;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sales.deals.coupons.R;

/**
 * Click and long-click listeners for the rows of a RecyclerView, set on each row as it is attached.
 * One instance per list, kept in the list's tag.
 */
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A row that is being removed or is not yet bound gives NO_POSITION, and the click is
            // then ignored.
            int position = recyclerView.getChildAdapterPosition(v);
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            if (onItemLongClickListener != null && position != RecyclerView.NO_POSITION) {
                return onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
            }
            // Returning false leaves the long click unconsumed, so the view handles it as if no
            // listener took it.
            return false;
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            attach(view);
        }

        // Nothing is removed on detach. A recycled row keeps the shared listeners, which check for
        // a set callback on every click.
        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag is keyed by a resource id, so it does not collide with other tags set on the
        // list.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        attachShown();
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        attachShown();
        return this;
    }

    // rows attached before a listener was set get it too
    private void attachShown() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            attach(recyclerView.getChildAt(i));
        }
    }

    private void attach(View view) {
        // A row gets a listener only once a callback for that kind of click exists, so no listener
        // is set for a kind that nobody handles.
        if (onItemClickListener != null) {
            view.setOnClickListener(onClickListener);
        }
        if (onItemLongClickListener != null) {
            view.setOnLongClickListener(onLongClickListener);
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }
}
