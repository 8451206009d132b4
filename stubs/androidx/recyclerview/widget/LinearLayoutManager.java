// Stand-in for androidx LinearLayoutManager: rows stacked top to bottom (orientation and reverse are not used).
package androidx.recyclerview.widget;

import java.util.Collections;
import java.util.List;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public int findFirstVisibleItemPosition() {
        List<RecyclerView.ViewHolder> rows = rows();
        return rows.isEmpty() ? RecyclerView.NO_POSITION : rows.get(0).mPosition;
    }

    public int findLastVisibleItemPosition() {
        List<RecyclerView.ViewHolder> rows = rows();
        return rows.isEmpty() ? RecyclerView.NO_POSITION : rows.get(rows.size() - 1).mPosition;
    }

    public int findFirstCompletelyVisibleItemPosition() {
        int limit = mRecyclerView != null ? mRecyclerView.currentLimit() : 0;
        for (RecyclerView.ViewHolder h : rows()) {
            if (h.mTop >= 0 && (limit <= 0 || h.mBottom <= limit)) {
                return h.mPosition;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private List<RecyclerView.ViewHolder> rows() {
        return mRecyclerView != null ? mRecyclerView.holders() : Collections.emptyList();
    }
}
