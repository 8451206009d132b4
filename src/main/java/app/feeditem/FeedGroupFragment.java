/*
 * Reads the group's feed ids from the module's JSON and turns them into tab arguments through the
 * host's addTab. The host's onCreate calls this once per fragment instance, so the tabs do not
 * change while the fragment lives.
 */
package app.feeditem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.appyet.data.Feed;
import com.google.gson.Gson;
import com.sales.deals.coupons.R;

import java.util.ArrayList;
import java.util.List;

import app.common.ModuleUtils;
import app.model.FeedGroupData;

/**
 * A FeedGroup module's screen: a tab with the articles of all its feeds, then a tab for each
 * module those feeds belong to. The group owns the title and the up button; its lists do not.
 */
public class FeedGroupFragment extends ModuleHostFragment {
    @Override
    protected void addTabs() {
        addTab(getString(R.string.tab_all), "FeedGroup", moduleId);
        FeedGroupData data = module == null ? null : new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
        // With no parsed data or no feed ids, only the "all" tab exists.
        if (data == null || data.feedIds == null) {
            return;
        }
        List<Long> memberModules = new ArrayList<>();
        for (Feed feed : appContext.database.getFeeds()) {
            // The contains check keeps one tab per module, in the order in which each module's
            // first matching feed appears in the database's feed list.
            if (data.feedIds.contains(feed.getFeedId()) && !memberModules.contains(feed.getModuleId())) {
                memberModules.add(feed.getModuleId());
            }
        }
        for (Long memberId : memberModules) {
            com.appyet.data.Module member = appContext.database.getModule(memberId);
            addTab(ModuleUtils.getTitle(appContext, member.getName()), "Module", memberId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after the host's onResume has rebuilt the shared tab strip; the group then
        // sets its own title and turns on the up button.
        getActivity().setTitle(ModuleUtils.getTitle(appContext, module == null ? null : module.getName()));
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }
}
