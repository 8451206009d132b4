/*
 * Picks a screen title: a module name that is neither null nor zero-length wins, otherwise the
 * app_name string resource.
 */
package app.common;

import android.content.Context;
import android.text.TextUtils;

import com.sales.deals.coupons.R;

public class ModuleUtils {
    /** The title a module's screen shows: its name, or the app's name when it has none. */
    public static String getTitle(Context context, String name) {
        return TextUtils.isEmpty(name) ? context.getString(R.string.app_name) : name;
    }
}
