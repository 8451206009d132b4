/*
 * Stores each forum module's user name and password in a private SharedPreferences file of their
 * own, keyed by module id. put turns a null value into removing the key.
 */
package app.core.config;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumModule;

/**
 * The forum credentials stored per forum module.
 */
public class Preferences {
    private final SharedPreferences preferences;

    public Preferences(Context context) {
        // A file separate from the default preferences that AppSettings uses.
        preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getForumUserName(ForumModule module) {
        // Each module has its own key; module 7, for example, uses ForumUserName_7. Returns null
        // when nothing is stored.
        return preferences.getString("ForumUserName_" + module.moduleId, null);
    }

    public String getForumPassword(ForumModule module) {
        return preferences.getString("ForumPassword_" + module.moduleId, null);
    }

    /** Null removes the stored name. */
    public void setForumUserName(ForumModule module, String userName) {
        put("ForumUserName_" + module.moduleId, userName);
    }

    /** Null removes the stored password. */
    public void setForumPassword(ForumModule module, String password) {
        put("ForumPassword_" + module.moduleId, password);
    }

    private void put(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }
}
