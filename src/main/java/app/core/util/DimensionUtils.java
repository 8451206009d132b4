/*
 * Converts density-independent pixels to whole pixels for the context's screen density, dropping
 * any fraction.
 */
package app.core.util;

import android.content.Context;
import android.util.TypedValue;

public class DimensionUtils {
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
