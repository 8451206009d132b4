/*
 * Builds a colour with a new alpha and keeps its RGB; alpha 0.5 gives round(127.5) = 128.
 */
package app.core.common;

import android.graphics.Color;

public class ColorHelper {
    /** The colour with its alpha set to the given fraction (0 to 1). */
    public static int withAlpha(int color, double alpha) {
        return Color.argb((int) Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
