/*
 * Shows a paged list of forum topics for one forum module, plus the subscribed forums when the
 * Subscribed mode is used. The DisplayMode in the fragment arguments picks which service call
 * fetches the rows. onActivityCreated reads the arguments, sets up the list, header spacer,
 * loading footer and floating button, and starts the first TopicLoadTask. Each task fetches page +
 * 1 in the background, and its onPostExecute turns Topic and Forum objects into ForumItem rows
 * appended to TopicAdapter. The fields page, hasMore, loading and loadTask are shared by the
 * scroll listener, the refresh paths and the task. Topic taps go to the host activity through
 * OnTopicSelectedListener, and subscribe and share actions come from the list's context menu.
 */
package app.forum.account;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.sales.deals.coupons.R;

import app.core.common.AsyncLoader;
import app.core.common.ColorHelper;
import app.core.common.MenuIconTinter;
import app.core.config.Enums.DisplayMode;
import app.core.Constants.ScreenType;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.Topic;
import app.core.service.ServiceResult;
import app.core.service.ServiceResult.ApiResult;
import app.core.service.ServiceResult.SubscribeResult;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as the listener for the search view's query and close events, for the swipe-to-refresh
 * gesture and for the observable list's scroll events. It registers itself for each one in
 * setupSearchView, onViewCreated and onActivityCreated.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks {

    /**
     * Request code given to startActivityForResult when the new-topic screen is opened.
     * onActivityResult reloads the list only for this code, and only when the result is
     * RESULT_FIRST_USER.
     */
    private static final int NEW_TOPIC_REQUEST = 4;

    /**
     * Set in onCreate by casting the application object. Every service, settings and database call
     * in this fragment goes through it, so it must be set before onActivityCreated and before any
     * menu callback.
     */
    public ApplicationContext appContext;
    public long moduleId;
    /**
     * module comes from the database and moduleData from the forum service. Both are looked up by
     * moduleId in onActivityCreated. moduleData decides sign-in state, unread colouring, search
     * availability and share URLs.
     */
    public Module module;
    public ForumModule moduleData;

    /**
     * Read from ARG_DISPLAY_MODE. It picks the service call in TopicLoadTask.doInBackground. It
     * also decides whether the new-thread menu item and the floating button are offered, which
     * happens only for Browse.
     */
    public DisplayMode displayMode;
    public ObservableListView listView;
    public TextView emptyView;
    /**
     * Created by the first successful TopicLoadTask and kept across view re-creation.
     * onActivityCreated can therefore reattach it to a new list view instead of loading again.
     */
    public TopicAdapter adapter;

    /**
     * Read from ARG_SEARCH_QUERY and passed to searchTopics, which is called only in Search mode.
     */
    public String searchQuery;

    /**
     * Assigned in onAttach to the host activity. openTopicItem calls it to report the tapped
     * topic.
     */
    public OnTopicSelectedListener listener;

    /**
     * Fragment-wide paging flag, shadowed inside TopicLoadTask by a field of the same name. It is
     * cleared when a page returns fewer than pageSize topics, and always for the StartedBy and
     * RepliedBy modes. While it is false, the scroll listener starts no more loads and the footer
     * is removed. The refresh paths set it back to true.
     */
    public boolean hasMore = true;
    /**
     * Set to true in TopicLoadTask.onPreExecute and back to false on the normal success and
     * failure paths of onPostExecute. The scroll listener checks it together with the task status.
     */
    public boolean loading = false;
    /**
     * Loading row inflated in onActivityCreated while hasMore is true. It is removed once paging
     * ends, and re-added by the refresh paths when the list has no footer.
     */
    public View footerView;
    public String forumId;
    public String userName;
    public String userId;
    /**
     * Index of the last page that loaded successfully. -1 means nothing has loaded yet. Each task
     * asks for page + 1 and increments page only in onPostExecute. For example, page is 0 after
     * the first load, so the next scroll asks for page 1.
     */
    public int page = -1;
    /**
     * Used both as the request size and as the end-of-data test: a page that yields fewer than
     * pageSize topics clears hasMore.
     */
    public int pageSize = 20;
    public int pendingOffset = 0;
    /**
     * Non-null only when the host is MainActivity. onUpOrCancelMotionEvent uses it to show and
     * hide the toolbar.
     */
    public MainActivity mainActivity;
    /**
     * Set in onCreateOptionsMenu to displayMode == Browse. Whatever value it holds when
     * onActivityCreated runs decides the button's first visibility. It also gates the
     * scroll-driven show and hide of the button.
     */
    public boolean showFloatingButton = false;
    public FloatingActionButton floatingButton;

    /**
     * Most recent TopicLoadTask, or null before the first one. The scroll listener and the refresh
     * paths start a new task only when this one has reached FINISHED, so two page requests from
     * those paths do not overlap.
     */
    public TopicLoadTask loadTask;
    /**
     * Found in onViewCreated. The delayed runnable posted by onRefresh turns its spinner off.
     */
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Bound to the looper of the thread that built the fragment, so the delayed spinner reset in
     * onRefresh() runs on that thread.
     */
    public final Handler handler = new Handler();
    /**
     * Either 1, when a spacer header is added under ForumSearchActivity or MainActivity, or 0.
     * Positions reported by the list include the header, so adapter index = list position -
     * headerCount. For example, list position 3 with one header is adapter item 2.
     */
    public int headerCount;
    /**
     * Empty view at the top of the list. It keeps the first row below the overlaid action bar.
     */
    public View headerSpacer;
    /**
     * Search item from the options menu. onQueryTextSubmit collapses it, and the app-bar search
     * button set up in onResume expands it.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;

    /**
     * Reads the actionBarSize theme attribute through obtainStyledAttributes and returns it in
     * pixels, or -1 when no dimension can be resolved. The TypedArray is recycled before
     * returning, as the framework requires. Both the header spacer height and the refresh spinner
     * offset depend on this value.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        final TypedValue tv = new TypedValue();
        final int[] actionBarSize = new int[]{R.attr.actionBarSize};
        final TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSize);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Returns the row view of a currently visible position, or null.
     */
    public final View getItemView(int position) {
        try {
            // The position is a list position, including headers. Only rows on screen exist as
            // children, so the child index is taken relative to the first visible row. For
            // example, if the first visible row is 5, position 7 maps to child 2. Positions off
            // screen return null.
            if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
                final int childIndex = position - listView.getFirstVisiblePosition();
                return listView.getChildAt(childIndex);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    public final void fadeOutProgressBar() {
        // Does nothing when the fragment has no view. The fade plays on the shared progress bar,
        // and the listener then hides the bar.
        try {
            if (getView() != null) {
                ProgressBar pb = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new FadeOutListener(pb));
                pb.startAnimation(fadeOut);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * A fade animation does not change the view's visibility, so the bar is set to GONE when the
     * animation ends. After that, showProgressBar can bring it back just by setting it to VISIBLE.
     */
    public class FadeOutListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar pb) {
            progressBar = pb;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    public void openForumFragment(Long moduleId, String forumId, String topicId) {
        // Looks up the module and the forum, and returns without navigating when the forum is
        // unknown. hits becomes true only for a forum without subforums that also appears in the
        // module's forums list.
        try {
            ForumModule module = appContext.forumService.getForumModule(moduleId);
            Forum forum = appContext.forumService.getForum(moduleId, forumId);
            if (forum == null)
                return;
            boolean hits = false;
            if (!forum.hasSubforums) {
                for (Forum f : module.forums) {
                    if (f.forumId.equals(forumId)) {
                        hits = true;
                        break;
                    }
                }
            }

            // show the topic list of this forum
            if (!forum.hasSubforums && !hits || topicId == forumId) {
                // The new topic list fragment gets its ids under the same ARG_ keys that
                // onActivityCreated reads, in Browse mode. It replaces the parent fragment's child
                // container and goes on the back stack, so Back returns here.
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(args);

                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                ft.addToBackStack("ForumTopicFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            } else {
                // The browse fragment receives its ids under the ForumId and ModuleId keys instead
                // of the ARG_ keys. It goes into a different container, also on the parent's child
                // back stack.
                Fragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);

                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                ft.addToBackStack("ForumBrowseFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Takes an adapter index, so the caller has already subtracted headerCount. It opens the forum
     * of the row at that index.
     */
    public final void openForumItem(int position) {
        try {
            ForumItem f = adapter.getItem(position);
            openForumFragment(moduleId, f.forumId, "-1");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void openTopicItem(int position) {
        // Only Topic rows are handled; forum rows and missing items return quietly. The item is
        // stored in appContext.appState.item before the host is told the module, forum and topic
        // ids.
        try {
            ForumItem f = adapter.getItem(position);
            if (f == null)
                return;
            if (f.type != ForumItem.ItemType.Topic)
                return;
            appContext.appState.item = f;

            listener.onTopicSelected(moduleId, f.forumId, f.topicId);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Configures the search view of the options menu.
     */
    public final void setupSearchView() {
        // Requires searchView to be set already. onCreateOptionsMenu assigns it and then calls
        // this only when the host is MainActivity. The searchable info comes from the host
        // activity's component. Query events still come back to this fragment through the
        // listeners set at the end.
        try {
            // The hint follows the layout direction.
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // getSystemService can return null. In that case the view is left without searchable
            // info, and the query and close listeners are still attached.
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager
                        .getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void shareItem(int position) {
        // Takes a list position, including the header, and converts it to an adapter index itself.
        // Only Topic rows are shared. The message subject is the title, and the body is the title,
        // a blank line and the share URL built from moduleData, the topic and forum ids and the
        // announcement flag.
        try {
            ForumItem item = adapter.getItem(position - headerCount);
            if (item == null)
                return;
            if (item.type != ForumItem.ItemType.Topic)
                return;
            String url = ServiceResult.buildShareUrl(moduleData, item.topicId,
                    item.title, item.forumId, item.announcement);

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_SUBJECT, item.title);
            i.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
            i.setType("text/plain");
            startActivity(Intent.createChooser(i, getString(R.string.share)));
        } catch (Exception e) {
            ErrorLogger.log(e);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }

    }

    public final void showProgressBar() {
        // Makes the shared progress bar visible. If the fragment has no view, the resulting
        // exception is caught and logged.
        try {
            ProgressBar pb = getView().findViewById(R.id.progress);
            pb.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void toggleSubscribe(int position) {
        // Takes a list position. The row icon is switched to the new state before the request, so
        // a subscribed topic hides its icon at once. The item's subscribed flag itself is flipped
        // later, in SubscribeTask.doInBackground, and flipped back if the request fails.
        try {
            ForumItem item = adapter.getItem(position - headerCount);
            if (item.subscribed) {
                ImageView icon = getItemView(position).findViewById(R.id.subscribe_icon);
                icon.setVisibility(View.GONE);
            } else {
                ImageView icon = getItemView(position).findViewById(R.id.subscribe_icon);
                icon.setVisibility(View.VISIBLE);
            }
            new SubscribeTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }


    //---------------------------------------------------------------------------

    public class TopicAdapter extends ArrayAdapter<ForumItem> {

        public LayoutInflater inflater;
        public ApplicationContext appContext;
        public int layoutResId;

        public TopicAdapter(Context context, int resource,
                            List<ForumItem> objects, int layoutResId) {
            super(context, resource, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the ItemType ordinal. ListView requires every returned type to be below
            // getViewTypeCount, which returns 2.
            return adapter.getItem(position).type.ordinal();//这里的Type是ItemType的Type
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView only recycles a convertView of the same view type. The ViewHolder taken
            // from a reused view's tag therefore always has the fields that this branch filled in.
            View retval = convertView;
            if (getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder = null;
                    // New forum cards are inflated from a dark or light layout by the current
                    // theme. The icon and title views are cached in the tag holder.
                    if (retval == null) {
                        if (appContext.settings.isDarkTheme()) {
                            retval = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            retval = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new ViewHolder();
                        holder.icon = retval.findViewById(R.id.icon);
                        holder.title = retval.findViewById(R.id.title);
                        retval.setTag(holder);
                    } else {
                        holder = (ViewHolder) retval.getTag();
                    }
                    ForumItem card = adapter.getItem(position);
                    holder.title.setText(card.name);
                    if (appContext.settings.isDarkTheme()) {

                        // Forum rows get the footer colour when the module supports unread state,
                        // the user is signed in and the forum is not hidden. Otherwise they get
                        // the title colour. The same rule is used for topic titles below.
                        if (moduleData.supportsUnread() && moduleData.isSignedIn() && !card.hidden) {
                            holder.title.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_dark_footer));
                            holder.icon.setColorFilter(appContext.getResources()
                                    .getColor(R.color.theme_dark_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_dark_title));
                            holder.icon.setColorFilter(appContext.getResources()
                                    .getColor(R.color.theme_dark_title));
                        }

                    } else {

                        if (moduleData.supportsUnread() && moduleData.isSignedIn() && !card.hidden) {
                            holder.title.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_light_footer));
                            holder.icon.setColorFilter(appContext.getResources()
                                    .getColor(R.color.theme_light_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_light_title));
                            holder.icon.setColorFilter(appContext.getResources()
                                    .getColor(R.color.theme_light_title));
                        }

                    }

                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            } else {
                try {
                    ViewHolder holder = null;
                    if (retval == null) {
                        // Topic cards use layoutResId. Every child view the binding touches is
                        // cached once in the holder, including the three separator images placed
                        // between the counters.
                        retval = inflater.inflate(layoutResId, null, false);
                        holder = new ViewHolder();
                        holder.topicTitle = retval
                                .findViewById(R.id.topictitle);

                        holder.replyCount = retval
                                .findViewById(R.id.reply_num);
                        holder.replyIcon = retval.findViewById(R.id.reply_icon);
                        holder.breakerOne = retval
                                .findViewById(R.id.breaker);

                        holder.likeCount = retval.findViewById(R.id.like_num);
                        holder.likeIcon = retval.findViewById(R.id.like_icon);
                        holder.breakerTwo = retval.findViewById(R.id.breaker3);

                        holder.viewCount = retval.findViewById(R.id.view_num);
                        holder.viewIcon = retval.findViewById(R.id.view_icon);
                        holder.breakerThree = retval.findViewById(R.id.breaker2);

                        holder.subscribeIcon = retval
                                .findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = retval
                                .findViewById(R.id.topicauthor);

                        holder.shortContent = retval.findViewById(R.id.shortcontent);
                        holder.topicTime = retval
                                .findViewById(R.id.topictime);
                        holder.userIcon = retval
                                .findViewById(R.id.usericon);
                        holder.stickyIcon = retval
                                .findViewById(R.id.topic_sticky);
                        holder.announceIcon = retval
                                .findViewById(R.id.topic_ann);
                        holder.closeIcon = retval
                                .findViewById(R.id.close);
                        holder.forumTitleLayout = retval.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = retval.findViewById(R.id.forumtitle);
                        retval.setTag(holder);
                    } else {
                        holder = (ViewHolder) retval.getTag();
                    }


                    // The title colour follows the same unread, signed-in and not-hidden rule as
                    // the forum rows.
                    ForumItem card = adapter.getItem(position);
                    if (appContext.settings.isDarkTheme()) {
                        if (moduleData.supportsUnread() && moduleData.isSignedIn() && !card.hidden) {
                            holder.topicTitle.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_dark_title));
                        }

                    } else {
                        if (moduleData.supportsUnread() && moduleData.isSignedIn() && !card.hidden) {
                            holder.topicTitle.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_light_title));
                        }

                    }
                    // The strike-through flag is both set and cleared. A recycled row from a
                    // deleted topic would otherwise keep the strike on a live topic.
                    if (card.deleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                    holder.topicTitle.setText(card.title);

                    // The author, counters, time and snippet all take the theme's footer colour.
                    if (appContext.settings.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                    }

                    // Falls back from authorName to authorAlt to authorFallback. If all three are
                    // null, the author is shown as an empty string.
                    String authorName = card.authorName;

                    if (authorName == null) {
                        authorName = card.authorAlt;
                    }

                    if (authorName == null) {
                        authorName = card.authorFallback;
                    }

                    if (authorName == null)
                        holder.topicAuthor.setText("");
                    else
                        holder.topicAuthor.setText(authorName);
                    //Show view count
                    if (card.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(card.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    //Show reply count
                    if (card.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(card.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    //Show like count
                    if (card.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(card.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breakerTwo.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breakerTwo.setVisibility(View.GONE);
                    }


                    // Prefers the creation date over the update date. A date on the current day
                    // shows only the time, and any other date shows only the date, both in the
                    // default time zone. When neither date exists the label stays VISIBLE with
                    // empty text, so it still counts as visible in the separator logic below.
                    Date date = card.createdDate;
                    if (date == null)
                        date = card.updatedDate;

                    if (date != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateUtils.isSameDay(date, new Date()))
                            holder.topicTime.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
                        else
                            holder.topicTime.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
                    } else {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }


                    if (card.shortContent != null && card.shortContent.length() > 0) {
                        holder.shortContent.setText(card.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A non-empty avatar URL is parsed and loaded into the drawee view. Otherwise
                    // a bundled default avatar for the theme is used.
                    if (card.avatarUrl != null && card.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(card.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {

                        if (appContext.settings.isDarkTheme()) {
                            holder.userIcon
                                    .setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon
                                    .setImageResource(R.drawable.default_avatar_light);
                        }
                    }
                    if (card.closed)
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    else
                        holder.closeIcon.setVisibility(View.GONE);
                    if (card.sticky)
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    else
                        holder.stickyIcon.setVisibility(View.GONE);
                    if (card.announcement)
                        holder.announceIcon.setVisibility(View.VISIBLE);
                    else
                        holder.announceIcon.setVisibility(View.GONE);

                    // Both separators start hidden on each bind and are then decided by how many
                    // of the reply, view and time labels are visible. For example, replies 3 with
                    // views 0 and a visible time gives a count of 2 with time not GONE, so only
                    // breakerThree shows. A count of 1 leaves both hidden.
                    holder.breakerOne.setVisibility(View.GONE);
                    holder.breakerThree.setVisibility(View.GONE);

                    int labelCount = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE)
                        labelCount++;
                    if (holder.viewCount.getVisibility() == View.VISIBLE)
                        labelCount++;
                    if (holder.topicTime.getVisibility() == View.VISIBLE)
                        labelCount++;

                    if(labelCount==3){
                        holder.breakerOne.setVisibility(View.VISIBLE);
                        holder.breakerThree.setVisibility(View.VISIBLE);
                    }else if(labelCount==2) {
                       if(holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() ==View.VISIBLE  && holder.topicTime.getVisibility()==View.GONE){
                           holder.breakerOne.setVisibility(View.VISIBLE);
                           holder.breakerThree.setVisibility(View.GONE);
                       }else {
                           holder.breakerOne.setVisibility(View.GONE);
                           holder.breakerThree.setVisibility(View.VISIBLE);
                       }
                    }


                    // The subscribe icon is redrawn from the item's flag. This is how
                    // SubscribeTask's notifyDataSetChanged undoes the early icon change made by
                    // toggleSubscribe.
                    if (card.subscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
            return retval;
        }

        @Override
        public int getViewTypeCount() {
            return 2;//当前有两种类型
        }
    }

    /**
     * One holder class serves both row kinds. title and icon are filled only for Forum rows, and
     * the remaining fields only for Topic rows.
     */
    public class ViewHolder {

        public TextView topicTitle;
        public TextView replyCount;
        public ImageView replyIcon;
        public ImageView breakerOne;

        public TextView likeCount;
        public ImageView likeIcon;
        public ImageView breakerTwo;

        public TextView viewCount;
        public ImageView viewIcon;
        public ImageView breakerThree;

        public ImageView subscribeIcon;
        public TextView topicAuthor;
        public TextView shortContent;
        public TextView topicTime;
        public SimpleDraweeView userIcon;

        public ImageView stickyIcon;
        public ImageView announceIcon;
        public ImageView closeIcon;

        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;

        public TextView title;
        public ImageView icon;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreate, which set appContext. Arguments are read first because the module
        // lookups, header choice and first load all depend on them. A missing ARG_FORUM_ID leaves
        // forumId null.
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");
            module = appContext.database.getModule(moduleId);
            moduleData = appContext.forumService.getForumModule(moduleId);
            displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }

            View view = getView();
            emptyView = view.findViewById(R.id.empty);
            listView = view.findViewById(R.id.list);

            headerCount = 0;
            // Only under ForumSearchActivity or MainActivity is a spacer added. It is the action
            // bar height plus 4 dp tall, or plus 54 dp under MainActivity. It is added before any
            // adapter is set on the list, and its minimum height is the action bar height.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int extraHeight = (getActivity() instanceof MainActivity) ? 50 : 0;
                headerSpacer = new View(getActivity());
                headerSpacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 4 + extraHeight)));
                headerSpacer.setMinimumHeight(getActionBarHeight());
                headerSpacer.setClickable(true);
                listView.addHeaderView(headerSpacer);
            }
            listView.setScrollViewCallbacks(this);




            floatingButton = view.findViewById(R.id.float_action_button);
            // A malformed colour string makes parseColor throw. This inner catch logs it so that
            // the rest of the setup still runs. The pressed colour is the normal colour passed
            // through ColorHelper.withAlpha with 0.2.
            try {
                floatingButton.setColorNormal(Color.parseColor(appContext.settings.getTheme().FloatActionButtonBgColor));
                floatingButton.setColorPressed(ColorHelper.withAlpha(Color.parseColor(appContext.settings.getTheme().FloatActionButtonBgColor), 0.2));

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            if (showFloatingButton) {
                floatingButton.setVisibility(View.VISIBLE);
                floatingButton.show(false);
            } else {
                floatingButton.setVisibility(View.GONE);
                floatingButton.hide(false);
            }
            // Signed-out users are sent to the sign-in screen, which is not awaited. Signed-in
            // users open the new-topic screen for a result, so that a posted topic reloads the
            // list through onActivityResult.
            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!moduleData.isSignedIn()) {
                        Intent i = new Intent(appContext, ForumSignInActivity.class);
                        i.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(i);
                    } else {
                        Intent i = new Intent(appContext, ForumNewTopicActivity.class);
                        i.putExtra("ARG_MODULE_ID", moduleId);
                        i.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(i, NEW_TOPIC_REQUEST);
                    }
                }
            });
            // Both the list and the empty view stay hidden until a load decides which one to show.
            // Meanwhile TopicLoadTask.onPreExecute shows the progress bar.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Registering the list for context menus routes long presses to onCreateContextMenu
            // and onContextItemSelected.
            registerForContextMenu(listView);

            if (appContext.settings.isDarkTheme()) {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ForumItem forum = (ForumItem) parent.getItemAtPosition(position);
                    if (forum.type == ForumItem.ItemType.Forum) {
                        openForumItem(position - headerCount);
                    } else {
                        openTopicItem(position - headerCount);
                    }
                }
            });


            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // Loads the next page when the last list item is visible. The total count
                    // includes the header and footer: with 1 header, 20 rows and a footer the
                    // total is 22, so rows 14 to 21 on screen give 14 + 8 = 22 and start a load. A
                    // new task starts only when loading is false and the previous task has
                    // finished.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                            if (loadTask != null && loadTask.getStatus() == AsyncLoader.Status.FINISHED) {
                                loadTask = new TopicLoadTask();
                                loadTask.execute();
                            }
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            // The footer is added only while more pages are expected. It is marked not selectable,
            // so it cannot be clicked as a row.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // If active task, rebind
            if (loadTask != null) {
                if (loadTask.getStatus() == AsyncLoader.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: no task exists yet, so the first page is requested.
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast runs before any click can reach openTopicItem. A host that does not implement
        // the interface fails here with a descriptive message instead of later.
        super.onAttach(activity);
        try {
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTopicSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // only handle item selection if we are front most fragment
        if (this.getUserVisibleHint()) {
            // info.position is a list position. toggleSubscribe and shareItem subtract headerCount
            // themselves. Selections that this method does not claim go to the superclass, and
            // when the fragment is not user-visible it returns false without handling anything.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    toggleSubscribe(info.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareItem(info.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }
                return super.onContextItemSelected(item);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return super.onContextItemSelected(item);
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Options menu participation is turned on here, so onCreateOptionsMenu runs for this
        // fragment. mainActivity is kept only when the host is MainActivity.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // The header title is the title of the row at list position minus headerCount.
            // Subscribe is hidden for signed-out users because the subscription calls need a
            // session.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // set menu header title
            String title = adapter.getItem(info.position - headerCount).title;
            if (title != null) {
                menu.setHeaderTitle(title);
            }

            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu,
                    menu);
            MenuItem subscribe = menu.findItem(R.id.menu_toggle_subscribe);
            if (!moduleData.isSignedIn())
                subscribe.setVisible(false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item ends up hidden when the user is signed out and the module cannot search.
        // Otherwise it stays visible only under MainActivity, where the search view is also wired
        // up. Under other hosts it is hidden after all.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.settings.getSearchVisibility() == 1) {
                searchMenuItem.setVisible(true);
            }
            if (!moduleData.isSignedIn() && !moduleData.canSearch()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            MenuItem newThread = menu.findItem(R.id.menu_new_thread);
            // Creating topics is offered only in Browse mode. The same flag drives the floating
            // button, which is shown or hidden at once here.
            newThread.setVisible(displayMode == DisplayMode.Browse);
            showFloatingButton = (displayMode == DisplayMode.Browse);
            if (showFloatingButton) {
                floatingButton.show(false);
            } else {
                floatingButton.hide(false);
            }

            // An icon colour style of -1 gives white icons for refresh, new thread and search. Any
            // other value gives grey600 icons, all chosen from the theme's action bar background
            // colour.
            if (ColorUtils.getIconColorStyle(appContext.settings.getTheme().ActionBarBgColor) == -1) {

                refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refresh, R.color.white);
                newThread.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThread, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refresh, R.color.grey600);
                newThread.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThread, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
            // Subscribing from the options menu is never offered; it is available only through the
            // row context menu.
            MenuItem toggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            toggleSubscribe.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent. Every view looked up later, such as the list, empty view,
        // progress bar, button and swipe container, comes from this layout.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Same sign-in check as the floating button: signed-out users get the sign-in screen, and
        // signed-in users get the new-topic screen for a result.
        if (item.getItemId() == R.id.menu_new_thread) {
            if (!moduleData.isSignedIn()) {
                Intent i = new Intent(appContext, ForumSignInActivity.class);
                i.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(i);
            } else {
                Intent i = new Intent(appContext, ForumNewTopicActivity.class);
                i.putExtra("ARG_MODULE_ID", moduleId);
                i.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(i, NEW_TOPIC_REQUEST);
            }
        } else if (item.getItemId() == R.id.menu_refresh) {
            // A refresh starts only when no task is running. In Subscribed mode the cached
            // subscriptions are cleared first, so page 0 fetches them again. The rows are cleared
            // and both the list and the empty view are hidden until the reload finishes.
            if (loadTask == null || loadTask.getStatus() == AsyncLoader.Status.FINISHED) {
                if (displayMode == DisplayMode.Subscribed) {
                    appContext.forumService.clearSubscriptions(moduleId);
                }
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // Reset to -1 so the next load is page 0 again, with stickies and announcements,
                // and paging starts again with its footer.
                page = -1;
                hasMore = true;
                // The footer may have been removed when paging ended. It is put back only when the
                // list has no footer, so it is never added twice.
                if (listView.getFooterViewsCount() == 0)
                    listView.addFooterView(footerView, null, false);
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting opens ForumSearchActivity with the module id and the query, then collapses
        // the expanded search item. Returning true marks the query as handled by this listener.
        Intent i = new Intent(appContext, ForumSearchActivity.class);
        i.putExtra("ARG_MODULE_ID", moduleId);
        i.putExtra("ARG_SEARCH_QUERY", query);

        appContext.startActivity(i);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The refresh item is enabled on every menu preparation.
        MenuItem item = menu.findItem(R.id.menu_refresh);
        item.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is turned off 1000 ms after the gesture, however long the load takes.
        // It is turned off even when no reload starts because a task is still running.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
        // Same reset as the menu refresh: subscriptions are cleared in Subscribed mode, rows are
        // emptied, page returns to -1, paging is re-enabled with the footer, and page 0 is loaded.
        if (loadTask == null || loadTask.getStatus() == AsyncLoader.Status.FINISHED) {
            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumService.clearSubscriptions(moduleId);
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            hasMore = true;
            if (listView.getFooterViewsCount() == 0)
                listView.addFooterView(footerView, null, false);
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume records a screen view. An app-bar search button, if the host has one,
        // expands the search action view when tapped. It is visible only when the search
        // visibility setting is 2, while onCreateOptionsMenu checks for the value 1.
        appContext.analytics.trackScreen(ScreenType.FeedArticleView);
        TextView searchButton = getActivity().findViewById(R.id.app_bar_search);
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.settings.getSearchVisibility() == 2) {
                searchButton.setVisibility(View.VISIBLE);
            } else {
                searchButton.setVisibility(View.GONE);
            }
        }
        setMenuVisibility(true);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll,
                                boolean dragging) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * UP and DOWN drive the floating button and the toolbar in opposite directions. The button is
     * touched only when showFloatingButton is set, and isHidden() picks which call applies.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

        // UP and DOWN are handled only here; other scroll states do nothing.
        if (scrollState == ScrollState.UP) {
            if (showFloatingButton && !floatingButton.isHidden()) {
                floatingButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (showFloatingButton && floatingButton.isHidden()) {
                floatingButton.show(true);
            }
        }
        // The toolbar is moved only under MainActivity. The isToolbarShown check skips the call
        // when the toolbar is already in the wanted state, and appContext.toolbar is kept in step
        // with the activity.
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.toolbar.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.toolbar.show();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment receives swipe refreshes through onRefresh. The spinner cycles through four
        // framework holo colours.
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionBarHeight = getActionBarHeight();
        // The spinner's start and end offsets are the action bar height plus 50 dp, plus the start
        // or end margin from dimension resources. The refresh gesture works from either the list
        // or the empty view, so an empty result can still be refreshed.
        int progressViewStartOffset = actionBarHeight + DimensionUtils.dpToPx(getContext(), 50);
        swipeRefreshLayout.setProgressViewOffset(false, progressViewStartOffset + progressBarStartMargin, progressViewStartOffset + progressBarEndMargin);
        swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);
        if (appContext.settings.isDarkTheme()) {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }


    /**
     * Flips one topic's subscription on the server. position is a list position, converted to an
     * adapter index in onPreExecute.
     */
    public class SubscribeTask extends AsyncLoader<Void, Void, SubscribeResult> {
        public ForumItem topic;
        public int position;

        public SubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
            try {
                topic = adapter.getItem(position - headerCount);
                if (topic == null || topic.type != ForumItem.ItemType.Topic)
                    cancel(false);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public SubscribeResult doInBackground(Void... params) {
            SubscribeResult result = null;
            // On an exception the result is null. onPostExecute treats that the same as an
            // unsuccessful result.
            try {
                // The flag is flipped before the call. onPostExecute flips it back when the request
                // fails.
                if (topic.subscribed) {
                    topic.subscribed = false;
                    result = appContext.forumService.unsubscribeTopic(moduleId, topic.topicId);
                } else {
                    topic.subscribed = true;
                    result = appContext.forumService.subscribeTopic(moduleId, topic.topicId);
                }
            } catch (Exception e) {
                result = null;
                ErrorLogger.log(e);
            }
            return result;
        }

        @Override
        public void onPostExecute(SubscribeResult result) {
            // The progress bar is faded out in every case. On success nothing is redrawn, because
            // the icon was already switched by toggleSubscribe. For example, subscribing an
            // unsubscribed topic shows the icon and sets the flag to true. If the call fails, the
            // flag goes back to false and the redraw hides the icon.
            fadeOutProgressBar();
            // A server message is shown when there is one, and the generic error message
            // otherwise. The row goes back to the state the server kept.
            if (result == null || !result.success) {
                if (topic != null) {
                    topic.subscribed = !topic.subscribed;
                    adapter.notifyDataSetChanged();
                }
                if (result != null && !TextUtils.isEmpty(result.message))
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * One background page load. The background step fills the lists and errorMessage, and
     * onPostExecute reads them on the UI thread. The inner hasMore starts true and is changed only
     * by the StartedBy and RepliedBy modes, which copy it from the result's success flag.
     */
    public class TopicLoadTask extends AsyncLoader<Void, Void, Boolean> {

        public boolean hasMore = true;
        public List<Topic> topics;
        public List<Forum> forums;
        public List<Topic> stickyTopics;
        public List<Topic> announcements;
        public String errorMessage;

        @Override
        public void onPreExecute() {
            // The progress bar appears only when no rows are shown yet. Later pages rely on the
            // list footer instead.
            loading = true;
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The page field is not advanced here, so a load that fails asks for the same page
                // again next time. Module info is fetched when missing.
                int newPage = page + 1;
                if (moduleData.info == null) {
                    appContext.forumService.loadModuleInfo(moduleId);
                }

                // Without a signed-in user on the module, the service logs in with the stored user
                // name and password when it is not already logged in, and then the session is
                // loaded.
                if (moduleData.signedInUser == null) {
                    if (!appContext.forumService.isLoggedIn()) {
                        String username = appContext.preferences
                                .getForumUserName(moduleData);
                        String password = appContext.preferences
                                .getForumPassword(moduleData);
                        appContext.forumService.login(username, password);
                    }
                    appContext.forumService.loadSession(moduleId);
                }

                if (displayMode == DisplayMode.Browse) {
                    // topics
                    if (newPage == 0) {
                        stickyTopics = appContext.forumService.getTopics(moduleId,
                                forumId, newPage, pageSize, "TOP");
                        announcements = appContext.forumService.getTopics(moduleId,
                                forumId, newPage, pageSize, "ANN");
                    }
                    topics = appContext.forumService.getTopics(moduleId, forumId,
                            newPage, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    // subscribed
                    topics = appContext.forumService.getSubscribedTopics(moduleId,
                            newPage, pageSize);
                    // On page 0 the subscriptions are marked read and the subscribed forums are
                    // fetched. Those forums are listed above the topics.
                    if (newPage == 0) {
                        appContext.forumService.markSubscriptionsRead(moduleId);
                        forums = appContext.forumService.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    // recent participation
                    topics = appContext.forumService
                            .getParticipatedTopics(moduleId, newPage, pageSize,
                                    userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    // new topics
                    topics = appContext.forumService
                            .getUnreadTopics(moduleId, newPage, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumService
                            .getTimelineTopics(moduleId, newPage, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // These two modes make one unpaged call. The fragment-wide hasMore is cleared
                    // so that scrolling never asks again. If the result is null, topics stays null
                    // and the inner hasMore stays true, so onPostExecute shows the empty view.
                    ApiResult result = appContext.forumService
                            .getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List) result.data;
                        hasMore = result.success;
                        errorMessage = result.message;
                    }
                    ForumTopicFragment.this.hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ApiResult result = appContext.forumService
                            .getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List) result.data;
                        hasMore = result.success;
                        errorMessage = result.message;
                    }
                    ForumTopicFragment.this.hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumService.searchTopics(moduleId,
                            newPage, pageSize, searchQuery);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean success) {

            try {
                // The task can finish after the fragment is detached. Views, getString and toasts
                // need an attached fragment, so the result is dropped in that case.
                if (!isAdded())
                    return;

                // Only StartedBy and RepliedBy reach this branch, when their result reports a
                // failure. It shows any error message and the list or empty view, without adding
                // the fetched topics.
                if (!hasMore) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    fadeOutProgressBar();
                    return;
                }

                if (success != null && success == true) {
                    // Neither topics nor forums came back, so nothing was fetched and the empty
                    // view is shown.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        fadeOutProgressBar();
                        return;
                    }
                    // Subscribed forums can come without topics: they are listed alone.
                    if (topics == null) {
                        topics = new ArrayList<Topic>();
                    }
                    // Only a successful load advances page. page is 0 exactly when this was the
                    // first load since creation or the last reset.
                    page += 1;
                    if (page == 0) {
                        // Stickies and then announcements are each inserted at index 0, skipping
                        // deleted ones, and each is flagged so its icon shows. For example,
                        // stickies [A, B] and announcements [X, Y] produce Y, X, B, A, followed by
                        // the regular topics.
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (Topic topic : stickyTopics) {
                                if (topic.deleted)
                                    continue;
                                topic.sticky = true;
                                topics.add(0, topic);
                            }
                        }
                        if (announcements != null && announcements.size() > 0) {
                            for (Topic topic : announcements) {
                                if (topic.deleted)
                                    continue;
                                topic.announcement = true;
                                topics.add(0, topic);
                            }
                        }
                    }

                    // Forum rows come before topic rows. Each Topic field the adapter needs is
                    // copied into a new ForumItem.
                    List<ForumItem> items = new ArrayList<ForumItem>();

                    if (forums != null && forums.size() > 0) {
                        for (Forum forum : forums) {
                            ForumItem item = new ForumItem();
                            item.type = ForumItem.ItemType.Forum;
                            item.forumId = forum.forumId;
                            item.name = forum.title;
                            item.summary = forum.description;
                            item.hidden = forum.hidden;
                            item.unread = forum.unread;
                            items.add(item);
                        }
                    }
                    for (Topic topic : topics) {
                        ForumItem item = new ForumItem();
                        item.type = ForumItem.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.sticky = topic.sticky;
                        item.announcement = topic.announcement;
                        item.closed = topic.closed;
                        item.deleted = topic.deleted;
                        item.viewCount = topic.viewCount;
                        item.replyCount = topic.replyCount;
                        item.hidden = topic.hidden;
                        item.authorName = topic.authorName;
                        item.authorAlt = topic.authorAlt;
                        item.authorFallback = topic.authorFallback;
                        item.likeCount= topic.likeCount;
                        item.createdDate = topic.createdDate;
                        item.updatedDate = topic.updatedDate;
                        item.shortContent = topic.shortContent;
                        item.avatarUrl = topic.avatarUrl;
                        item.subscribed = topic.subscribed;
                        item.lastPostAuthor = topic.lastPostAuthor;
                        item.lastPostUrl = topic.lastPostUrl;
                        item.lastPostDate = topic.lastPostDate;
                        item.firstPostId = topic.firstPostId;
                        item.firstPostTitle = topic.firstPostTitle;
                        item.firstPostAuthor = topic.firstPostAuthor;
                        item.firstPostUrl = topic.firstPostUrl;
                        item.firstPostDate = topic.firstPostDate;
                        items.add(item);
                    }
                    // If adapter not init
                    if (adapter == null) {
                        if (appContext.settings.isDarkTheme()) {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items,
                                    R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items,
                                    R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(items);
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }
                    // The size check counts the merged stickies and announcements. For example, on
                    // page 0 with 15 regular topics, 3 stickies and 2 announcements the count is
                    // 20, so paging continues.
                    if (topics.size() < pageSize) {
                        ForumTopicFragment.this.hasMore = false;
                    }
                    if (!ForumTopicFragment.this.hasMore) {
                        listView.removeFooterView(footerView);
                    }
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // After a first page, the list jumps to the first row below the header.
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }
                    loading = false;
                    fadeOutProgressBar();
                } else {
                    // Any exception in doInBackground lands here, with a generic toast, and the
                    // empty view when no rows were loaded before. The page is asked for again on
                    // the next scroll to the end.
                    Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message), Toast.LENGTH_LONG)
                            .show();
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    loading = false;
                    fadeOutProgressBar();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A posted topic is shown by reloading from page 0, which brings back stickies and
        // announcements. The reset matches the refresh paths, including re-adding the footer when
        // it was removed.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == NEW_TOPIC_REQUEST) {
            // Any other result leaves the list unchanged.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                // reset adapter, and reload topic list
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                hasMore = true;
                if (listView.getFooterViewsCount() == 0)
                    listView.addFooterView(footerView, null, false);
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }
    }

    /**
     * The host activity must implement this; onAttach checks it. It receives the module id boxed
     * as Long, with the forum and topic ids of the tapped row.
     */
    public interface OnTopicSelectedListener {
        void onTopicSelected(Long id, String forumId, String topicId);
    }


}
