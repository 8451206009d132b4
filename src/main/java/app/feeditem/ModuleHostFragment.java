/*
 * Shows one child article list at a time and drives the activity's shared tab strip. onCreate
 * loads the module and fills the parallel title and argument lists through addTabs, which
 * subclasses override. onResume rebuilds the strip from those lists. Selecting a tab replaces the
 * child with a new list built from that tab's arguments. selectedTab lives on the instance, so
 * coming back to this screen reselects the same tab.
 */
package app.feeditem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.sales.deals.coupons.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A module's screen made of several article lists, one per tab of MainActivity's tab strip
 * (home_tab_pager_tab); the selected one is a child FeedItemFragment. For a Media module: its
 * episodes and the downloads.
 */
public class ModuleHostFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    public ApplicationContext appContext;
    public long moduleId;
    public com.appyet.data.Module module;
    public final List<CharSequence> tabTitles = new ArrayList<>();
    public final List<Bundle> tabArguments = new ArrayList<>();
    public int selectedTab = 0;
    private TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        module = appContext.database.getModule(moduleId);
        addTabs();
    }

    /** The tabs of the host: the module's episodes, then the downloaded ones. */
    protected void addTabs() {
        addTab(getString(R.string.tab_episodes), "Media", moduleId);
        addTab(getString(R.string.tab_downloads), "Download", moduleId);
    }

    protected final void addTab(CharSequence title, String displayType, long listModuleId) {
        Bundle args = new Bundle();
        args.putString("DisplayType", displayType);
        // Each tab's list gets the id of the module it shows. For a group's member tabs, that is
        // the member's id, not the host's.
        args.putLong("ModuleId", listModuleId);
        args.putBoolean("HideTabStrip", false);
        tabTitles.add(title);
        tabArguments.add(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.module_host, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation the child fragment manager restores the list that was shown, so a new
        // one is added only when the frame is empty.
        if (getChildFragmentManager().findFragmentById(R.id.module_host_frame) == null) {
            showTab(selectedTab);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().findViewById(R.id.home_tab_frame).setVisibility(View.VISIBLE);
        tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
        // Adding a tab as selected notifies listeners. The old listeners are therefore cleared
        // before the rebuild, and this one is added last, so rebuilding never triggers showTab.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        for (int i = 0; i < tabTitles.size(); i++) {
            tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(i)), i == selectedTab);
        }
        tabLayout.addOnTabSelectedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tabLayout != null) {
            tabLayout.clearOnTabSelectedListeners();
        }
        // Other screens share the strip, so it is hidden and its listeners are dropped while this
        // host is not in front.
        getActivity().findViewById(R.id.home_tab_frame).setVisibility(View.GONE);
    }

    public void showTab(int position) {
        selectedTab = position;
        FeedItemFragment fragment = new FeedItemFragment();
        fragment.setArguments(tabArguments.get(position));
        // Every switch builds a fresh list, so a tab's scroll position is not kept when the user
        // leaves the tab and comes back.
        getChildFragmentManager().beginTransaction().replace(R.id.module_host_frame, fragment, "ModuleHostTab").commit();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        showTab(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
