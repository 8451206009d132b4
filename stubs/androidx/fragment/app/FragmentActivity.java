// Stand-in for androidx.fragment.app.FragmentActivity: the platform activity, whose own fragment
// manager carries the fragments.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
