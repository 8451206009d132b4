/*
 * Recolours a menu item's icon from a colour resource; an item with no icon is left untouched.
 */
package app.core.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public class MenuIconTinter {
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate() keeps the tint on this icon instead of reaching other uses of the same
            // drawable.
            icon = icon.mutate();
            icon.setTint(context.getResources().getColor(colorRes, null));
            item.setIcon(icon);
        }
    }
}
