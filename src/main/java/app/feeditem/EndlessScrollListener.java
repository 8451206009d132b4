/*
 * Drives paged loading for a list laid out by a GridLayoutManager. Each scroll event compares the
 * item count with the count recorded when the last page arrived. A subclass loads the page number
 * it receives in onLoadMore. reset returns the listener to its first state, as for a new list.
 */
package app.feeditem;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the last visible row comes within a few rows of the end of the list.
 * After asking it waits until the list has grown before it asks again.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD_ROWS = 5;

    private final GridLayoutManager layoutManager;
    private final int visibleThreshold;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // The threshold counts items, not rows: five rows of a grid with 3 spans is 15 items.
        this.visibleThreshold = VISIBLE_THRESHOLD_ROWS * layoutManager.getSpanCount();
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();

        // the list was replaced by a shorter one: start over
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }
        // loading starts as true, so the first growth of the list is only recorded; it ends the
        // wait and does not itself ask for a page.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // Example: with 40 items, 3 spans and the last visible item at 26, 26 + 15 = 41 > 40, so
        // page 1 is requested.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage);
            loading = true;
        }
    }

    public void reset() {
        currentPage = 0;
        previousTotalItemCount = 0;
        loading = true;
    }

    public abstract void onLoadMore(int page);
}
