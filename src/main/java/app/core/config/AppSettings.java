/*
 * Reads and writes app settings in the default SharedPreferences; each getter falls back to a
 * resource default when its key was never written. Theme colours are the exception: loadSettings
 * copies them into a ThemeSettings snapshot, which getTheme and styleSnackbar use until
 * loadSettings runs again. Every other getter reads the preferences afresh on each call.
 */
package app.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.sales.deals.coupons.R;

import app.core.util.ColorUtils;

/**
 * The app's settings and theme, kept in the default SharedPreferences; a value never set falls
 * back to the shipped default in res/values/settings.xml.
 */
public class AppSettings {
    /** The colours of the current theme, as "#RRGGBB". */
    public static class ThemeSettings {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public final Context context;
    public SharedPreferences preferences;
    /**
     * loadSettings replaces this object rather than updating it, so a ThemeSettings obtained
     * earlier keeps the old colours.
     */
    public ThemeSettings theme;

    public AppSettings(Context context) {
        this.context = context;
        // Loading here means theme is never null once the object is constructed.
        loadSettings();
    }

    public void loadSettings() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();
        theme = new ThemeSettings();
        // A stored string is used as it is; only an absent key falls back to the resource.
        theme.ActionBarBgColor = preferences.getString("ActionBarBgColor", res.getString(R.string.setting_action_bar_color));
        theme.FloatActionButtonBgColor = preferences.getString("FloatActionButtonBgColor", res.getString(R.string.setting_fab_color));
    }

    public ThemeSettings getTheme() {
        return theme;
    }

    public boolean isDarkTheme() {
        return preferences.getBoolean("DarkTheme", context.getResources().getBoolean(R.bool.setting_dark_theme));
    }

    public String getDefaultLayout() {
        return preferences.getString("DefaultLayout", context.getResources().getString(R.string.setting_default_layout));
    }

    /** Index into R.array.sortarticleby_entries. */
    public int getSortOrder() {
        return preferences.getInt("SortOrder", context.getResources().getInteger(R.integer.setting_sort_order));
    }

    public void setSortOrder(int sortOrder) {
        // apply() updates the in-memory value at once, so getSortOrder sees it immediately, and
        // writes to disk in the background.
        preferences.edit().putInt("SortOrder", sortOrder).apply();
    }

    public boolean isHideRead() {
        // Unlike its neighbours, this default is a fixed false rather than a resource.
        return preferences.getBoolean("HideRead", false);
    }

    public void setHideRead(boolean hideRead) {
        preferences.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isUnreadOnStar() {
        return preferences.getBoolean("UnreadOnStar", context.getResources().getBoolean(R.bool.setting_unread_on_star));
    }

    public boolean isConfirmMarkAllRead() {
        return preferences.getBoolean("ConfirmMarkAllRead", context.getResources().getBoolean(R.bool.setting_confirm_mark_all_read));
    }

    /** 1: search in the action bar menu, 2: the search field in the app bar. */
    public int getSearchVisibility() {
        return preferences.getInt("SearchVisibility", context.getResources().getInteger(R.integer.setting_search_visibility));
    }

    /** Gives the snackbar the action bar's colour, with readable text on it. */
    public void styleSnackbar(Snackbar snackbar) {
        // Uses the theme snapshot, so colours changed in the preferences show only after
        // loadSettings. ColorUtils converts the stored string for the background and picks the
        // text and action colour to stand against it.
        snackbar.getView().setBackgroundColor(ColorUtils.parseColor(theme.ActionBarBgColor));
        snackbar.setTextColor(ColorUtils.getContrastColor(theme.ActionBarBgColor));
        snackbar.setActionTextColor(ColorUtils.getContrastColor(theme.ActionBarBgColor));
    }
}
