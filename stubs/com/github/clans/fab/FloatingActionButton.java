// Stand-in for clans FloatingActionButton: an ImageButton tinted with normal/pressed colours that shows and hides.
package com.github.clans.fab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    private int mColorNormal = 0xFFDA4336;
    private int mColorPressed = 0xFFE75043;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        updateTint();
    }

    public void setColorNormal(int color) {
        mColorNormal = color;
        updateTint();
    }

    public void setColorPressed(int color) {
        mColorPressed = color;
        updateTint();
    }

    private void updateTint() {
        setBackgroundTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{mColorPressed, mColorNormal}));
    }

    /**
     * The animate flag is ignored here and in hide; the library animates when it is true.
     */
    public void show(boolean animate) {
        setVisibility(VISIBLE);
    }

    public void hide(boolean animate) {
        if (getVisibility() == VISIBLE) {
            setVisibility(INVISIBLE);
        }
    }

    public boolean isHidden() {
        return getVisibility() != VISIBLE;
    }
}
