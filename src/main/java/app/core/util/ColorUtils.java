/*
 * Turns theme colour strings into colour ints and picks black or white content for each background
 * by its weighted brightness.
 */
package app.core.util;

import android.graphics.Color;

/**
 * Colour strings of the theme ("#RRGGBB") and the icon colour that shows on them.
 */
public class ColorUtils {
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /** White for a dark background, black for a light one. */
    public static int getContrastColor(String background) {
        int color = parseColor(background);
        // Brightness runs from 0 to 1. For example, #808080 gives 128/255 ≈ 0.502, which is just
        // light enough to get black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /** -1 when icons on this background are to be white, 1 when they are to be dark. */
    public static int getIconColorStyle(String background) {
        return getContrastColor(background) == Color.WHITE ? -1 : 1;
    }
}
