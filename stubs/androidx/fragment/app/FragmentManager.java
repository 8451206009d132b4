// Stand-in for androidx.fragment.app.FragmentManager: hands each call to the platform manager
// that carries the fragments' hosts.
package androidx.fragment.app;

public class FragmentManager {
    final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public Fragment findFragmentByTag(String tag) {
        return Fragment.ownerOf(manager.findFragmentByTag(tag));
    }

    public Fragment findFragmentById(int id) {
        return Fragment.ownerOf(manager.findFragmentById(id));
    }

    public void popBackStack() {
        manager.popBackStack();
    }

    public void addOnBackStackChangedListener(OnBackStackChangedListener listener) {
        manager.addOnBackStackChangedListener(listener::onBackStackChanged);
    }

    public interface OnBackStackChangedListener {
        void onBackStackChanged();
    }

    public int getBackStackEntryCount() {
        return manager.getBackStackEntryCount();
    }
}
