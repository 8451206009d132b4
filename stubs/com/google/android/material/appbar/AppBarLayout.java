// Stand-in for Material AppBarLayout: a vertical LinearLayout that never collapses.
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AppBarLayout extends LinearLayout {
    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Ignored; the library expands or collapses the bar.
     */
    public void setExpanded(boolean expanded) {
    }
}
