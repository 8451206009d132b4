/*
 * Lets MainActivity route the back key into the forum fragment. When the fragment's child back
 * stack has entries, the top one is popped and the press is consumed. Otherwise false tells the
 * activity to go back itself.
 */
package app.core.binder;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Binds the visible forum section to MainActivity, which hands it the back key: a forum or topic
 * list opened inside the section is closed before the activity itself goes back.
 */
public class ForumFragmentBinder {
    public final Fragment fragment;

    public ForumFragmentBinder(MainActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    public boolean onBackPressed() {
        // A fragment that is not attached reports the press as unhandled, so the activity acts on
        // it.
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() == 0) {
            return false;
        }
        // popBackStack runs asynchronously, but returning true still consumes this press.
        manager.popBackStack();
        return true;
    }
}
