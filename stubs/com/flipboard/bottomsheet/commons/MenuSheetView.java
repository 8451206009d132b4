// Stand-in for the Flipboard bottom-sheet MenuSheetView: a list of a menu's items; tapping a row reports its MenuItem.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

public class MenuSheetView extends FrameLayout {
    private final LinearLayout mList;
    private final OnMenuItemClickListener mListener;
    private final int mTextColor;
    private final Menu mMenu;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener,
                         boolean dark) {
        // The title and type are ignored: rows always form a plain list with no title, where the
        // library shows the title and lays grid menus out as a grid.
        super(context);
        mListener = listener;
        mTextColor = dark ? Color.WHITE : Color.BLACK;
        mMenu = new PopupMenu(context, this).getMenu();
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        addView(mList, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        new MenuInflater(getContext()).inflate(menuRes, mMenu);
        for (int i = 0; i < mMenu.size(); i++) {
            MenuItem item = mMenu.getItem(i);
            if (!item.isVisible() || (hiddenIds != null && hiddenIds.contains(item.getItemId()))) {
                continue;
            }
            TextView row = row(item.getTitle());
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setClickable(true);
            row.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onMenuItemClick(item);
                }
            });
            mList.addView(row);
        }
    }

    private TextView row(CharSequence text) {
        float density = getResources().getDisplayMetrics().density;
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(mTextColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinHeight((int) (48 * density));
        view.setCompoundDrawablePadding((int) (32 * density));
        view.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
        return view;
    }

    public enum MenuType {
        LIST
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }
}
