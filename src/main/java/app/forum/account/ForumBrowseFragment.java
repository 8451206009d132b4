/*
 * Shows a forum list in a fragment. onActivityCreated reads the module and the optional forum id,
 * then either reuses the adapter kept from an earlier view or starts BrowseLoadTask. That task
 * signs in, loads the module's tree in the background and hands the rows to ForumAdapter. Taps go
 * to openForum, which puts the next screen on the parent fragment's back stack. The adapter and
 * loadTask fields outlive the view, so coming back from an opened forum shows the same rows
 * without loading them again.
 */
package app.forum.account;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.sales.deals.coupons.R;

import java.util.ArrayList;
import java.util.List;

import app.core.common.AsyncLoader;
import app.core.config.Enums.DisplayMode;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumModule;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

/**
 * Lists a forum module's forums, or the "ForumId" argument's forum and its subforums. A tapped
 * forum opens in the parent fragment's frames, on its back stack: one with subforums as another
 * browse list in forum_browse_root_frame, any other, and this screen's own forum, as its topic
 * list in forum_topic_root_frame.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    /** Null for the module's top-level forums. */
    public String forumId;
    public ForumModule module;
    public ListView listView;
    public TextView emptyView;
    /**
     * Set only when a load succeeds and kept across view recreation; stays null after a failed
     * load, so the next view creation loads again.
     */
    public ForumAdapter adapter;
    /**
     * Kept so that a view recreated while the load is still running doesn't start a second load;
     * that load's onPostExecute fills the new view.
     */
    public BrowseLoadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application object to be an ApplicationContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        moduleId = getArguments().getLong("ModuleId");
        // getString gives null when the argument is absent, which selects the module's top-level
        // forums.
        forumId = getArguments().getString("ForumId");
        module = appContext.forumService.getForumModule(moduleId);

        View view = getView();
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        view.setBackgroundColor(getResources().getColor(appContext.settings.isDarkTheme()
                ? R.color.main_background_dark : R.color.main_background_light));
        if (getActivity() instanceof MainActivity) {
            // MainActivity's app bar with the section tabs lies over the top of the list, as over
            // the topic lists.
            View spacer = new View(getActivity());
            // The height is the theme's action bar size plus 54dp in pixels; for example, a 168px
            // bar on a 3x screen gives 168 + 162 = 330px.
            spacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    getActionBarHeight() + DimensionUtils.dpToPx(appContext, 54)));
            // The header is added as not selectable, so taps on it never reach the item listener.
            listView.addHeaderView(spacer, null, false);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // getItemAtPosition goes through the header-wrapped adapter, so the header row is
                // already counted in position and the Forum returned is the tapped row's.
                openForum((Forum) parent.getItemAtPosition(position));
            }
        });

        if (adapter != null) {
            // The view was made again (back from a forum opened here): the rows are kept.
            listView.setAdapter(adapter);
            showList();
        } else if (loadTask == null || loadTask.getStatus() == AsyncLoader.Status.FINISHED) {
            loadTask = new BrowseLoadTask();
            loadTask.execute();
        }
    }

    public int getActionBarHeight() {
        TypedArray a = getActivity().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        // 0 when the theme defines no actionBarSize, so the spacer is then only the 54dp.
        int height = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return height;
    }

    public void showList() {
        // Before a load completes, or after one fails, adapter is null and the empty view is
        // shown.
        boolean empty = adapter == null || adapter.getCount() == 0;
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /** Opens the forum in the parent's frames, as ForumTopicFragment.openForumFragment does. */
    public void openForum(Forum forum) {
        Fragment fragment;
        Bundle args = new Bundle();
        int frame;
        String tag;
        // On a subforum screen the first row is the screen's own forum; it has subforums but
        // matches forumId, so it opens its topic list instead of the same browse screen again.
        if (forum.hasSubforums && !forum.forumId.equals(forumId)) {
            fragment = new ForumBrowseFragment();
            args.putString("ForumId", forum.forumId);
            args.putLong("ModuleId", moduleId);
            frame = R.id.forum_browse_root_frame;
            tag = "ForumBrowseFragment";
        } else {
            fragment = new ForumTopicFragment();
            // The topic fragment reads its own argument keys, which differ from this fragment's
            // "ForumId" and "ModuleId".
            args.putString("ARG_FORUM_ID", forum.forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            frame = R.id.forum_topic_root_frame;
            tag = "ForumTopicFragment";
        }
        fragment.setArguments(args);
        // This fragment must be a child of a fragment whose layout holds both frames;
        // getParentFragment is used without a null check.
        FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
        ft.replace(frame, fragment, tag);
        // The back stack entry is named with the tag, so Back removes the opened screen and this
        // list shows again.
        ft.addToBackStack(tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    public class ForumAdapter extends ArrayAdapter<Forum> {
        public ForumAdapter(List<Forum> forums) {
            // Resource 0 is passed because getView inflates its own rows.
            super(appContext, 0, forums);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean dark = appContext.settings.isDarkTheme();
            View row = convertView;
            if (row == null) {
                // The card layout follows the theme only when a row is inflated; a recycled row
                // keeps the layout it was made with.
                row = LayoutInflater.from(getContext()).inflate(dark ? R.layout.forum_browse_item_card_dark
                        : R.layout.forum_browse_item_card_light, parent, false);
            }
            Forum forum = getItem(position);
            TextView title = row.findViewById(R.id.title);
            ImageView icon = row.findViewById(R.id.icon);
            title.setText(forum.title);
            // As on the topic lists' forum rows: read forums are dimmed for a signed-in user.
            boolean dim = module.supportsUnread() && module.isSignedIn() && !forum.hidden;
            int color = getResources().getColor(dark ? (dim ? R.color.theme_dark_footer : R.color.theme_dark_title)
                    : (dim ? R.color.theme_light_footer : R.color.theme_light_title));
            title.setTextColor(color);
            // The icon is tinted with the same color as the title, so both dim together.
            icon.setColorFilter(color);
            return row;
        }
    }

    /** Loads the module's settings and forum tree (signing the stored user in first). */
    public class BrowseLoadTask extends AsyncLoader<Void, Void, List<Forum>> {
        public String message;

        @Override
        public void onPreExecute() {
            // The progress bar is hidden again only in onPostExecute, and only while the view
            // still exists.
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public List<Forum> doInBackground(Void... params) {
            try {
                // The stored credentials are used only when the module has no signed-in user and
                // the service reports no login.
                if (module.signedInUser == null && !appContext.forumService.isLoggedIn()) {
                    appContext.forumService.login(moduleId, appContext.preferences.getForumUserName(module),
                            appContext.preferences.getForumPassword(module));
                }
                // The module info is reloaded for the top level, or when the requested forum isn't
                // in the service's tree yet.
                if (forumId == null || appContext.forumService.getForum(moduleId, forumId) == null) {
                    appContext.forumService.loadModuleInfo(moduleId);
                }
                if (forumId == null) {
                    // A copy is taken so that the adapter doesn't hold the module's own list.
                    return new ArrayList<>(module.forums);
                }
                Forum forum = appContext.forumService.getForum(moduleId, forumId);
                List<Forum> forums = new ArrayList<>();
                // A forum still unknown after the reload gives an empty list, which shows the
                // empty view.
                if (forum != null) {
                    // The forum's own row, for its topics, above its subforums.
                    forums.add(forum);
                    forums.addAll(forum.subforums);
                }
                return forums;
            } catch (Exception e) {
                ErrorLogger.log(e);
                // Kept for the toast; it may be null, which selects the standard error text.
                message = e.getMessage();
                return null;
            }
        }

        @Override
        public void onPostExecute(List<Forum> forums) {
            // After the fragment is detached or its view destroyed, the result is dropped and
            // adapter stays unset.
            if (!isAdded() || getView() == null) {
                return;
            }
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            if (forums == null) {
                Toast.makeText(getActivity(), message != null ? message : getString(R.string.standard_error_message),
                        Toast.LENGTH_LONG).show();
            } else {
                adapter = new ForumAdapter(forums);
                listView.setAdapter(adapter);
            }
            showList();
        }
    }
}
