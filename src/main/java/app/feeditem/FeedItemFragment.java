/*
 * Shows a paged list of feed items in a RecyclerView and handles the actions on them. Fragment
 * arguments select what is listed. LoadTask reads the first page from the database, or for a
 * preview parses a remote feed link. It then inserts null placeholders for non-premium users and a
 * null header at index 0, and setupLayout builds the adapter and a GridLayoutManager for the
 * module's layout. An EndlessScrollListener starts LoadMoreTask for further 50-row pages. Star,
 * read, played, delete and mark-all actions run as AsyncLoader tasks that write the database,
 * refresh the adapter and share refreshCounter to drive the pull-to-refresh spinner.
 */
package app.feeditem;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.sales.deals.coupons.R;

import app.core.common.AsyncLoader;
import app.core.common.MenuIconTinter;
import app.common.ModuleUtils;
import app.core.Constants.DisplayType;
import app.core.Constants.ScreenType;
import app.data.ScreenUtils;
import app.feeditem.adapter.FeedItemAdapter;
import app.model.FeedGroupData;
import app.parser.feed.AtomParser;
import app.parser.feed.FeedParseResult;
import app.parser.feed.RdfParser;
import app.parser.feed.RssParser;
import app.sync.ListActionListener;
import app.sync.SyncReceiver;
import app.ui.BottomSheetMenuDialog;
import app.ui.LayoutChangeListener;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for search, pull-to-refresh, scroll gestures, layout changes
 * and the playback speed dialog. All of those callbacks below read and write the shared fields of
 * this one instance, so the order in which they fire matters for fields such as module,
 * feedAdapter and listState.
 */
public class FeedItemFragment extends Fragment implements ListActionListener, SearchView.OnQueryTextListener, 
SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks,
    LayoutChangeListener, PlaybackSpeedDialog.SpeedListener {

    /**
     * Column multiplier for TILE and the X2 magazine layouts. setupLayout multiplies it by the
     * width-based span, so TILE on a wide screen with span 2 gets 4 columns.
     */
    private static final int SPAN_2 = 2;

    /**
     * Column multiplier for GRID, GRID_COMPACT and the X3 magazine layouts. With span 1 this gives
     * 3 columns, and with span 2 it gives 6.
     */
    private static final int SPAN_3 = 3;

    /**
     * Bundle key for the layout manager state. onSaveInstanceState writes it and
     * onViewStateRestored reads it back into listState, which the next layout manager built by
     * setupLayout applies once.
     */
    private static final String LIST_STATE_KEY = "LIST_STATE_KEY";

    /**
     * Bundle keys for pauseOnScroll and pauseOnFling. They are written in onSaveInstanceState and
     * read back in onActivityCreated only when present, so a missing key keeps the field default.
     */
    private static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";

    private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
    public static final Uri pixelUri = Uri.parse("assets://html/pixel.webp");
    /**
     * Handler bound to the looper of the thread that creates the fragment. onRefresh uses it to
     * turn the spinner off one second later.
     */
    public final Handler handler = new Handler();
    /**
     * The hosting activity, cast in onAttach. openItem hands it the whole list and the paging
     * state when a row is tapped.
     */
    public ItemListener listener;
    /**
     * Null for the unfiltered list, which is created without arguments. Otherwise it is read with
     * Bundle.getLong, so a missing ModuleId becomes 0. A null value also hides the layout menu
     * entry in onPrepareOptionsMenu.
     */
    public Long moduleId = null;
    public ApplicationContext appContext;
    public ObservableRecyclerView recyclerView;
    public TextView emptyView;
    /**
     * Adapter over a list whose index 0 is a null header and whose other null entries are
     * placeholders. It outlives the view: onActivityCreated reuses it instead of reloading, and
     * showSortDialog sets it to null to make LoadTask build a new one.
     */
    public FeedItemAdapter feedAdapter;

    /**
     * Starts LoadMoreTask near the end of the list. setupScrollListener replaces it whenever a new
     * layout manager is attached, because each listener is built around one layout manager.
     */
    public EndlessScrollListener scrollListener;
    public MainActivity mainActivity;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Number of startRefreshing calls since the last scheduleRefreshStop. The delayed runnable in
     * startRefreshing shows the spinner only if this is still above zero. scheduleRefreshStop
     * resets it to zero rather than decrementing it.
     */
    public int refreshCounter = 0;
    public List<String> previewImages;
    /**
     * Row count after the last load. LoadTask stores the size before the placeholders and header
     * are added, while LoadMoreTask stores the adapter count including them.
     */
    public int loadedCount = 0;
    /**
     * Orientation seen at the last layout build, and -1 until onActivityCreated.
     * onConfigurationChanged and onResume compare against it to decide whether the layout manager
     * must be rebuilt for a new column count.
     */
    public int orientation = -1;
    /**
     * Pixel spacing converted from 0 dp. It is added twice to the width thresholds in setupLayout
     * and insertPlaceholders, so it moves them only if it becomes nonzero.
     */
    public int itemSpacing;
    public int smallSpacing;
    public int tileWidth;
    /**
     * Lookup tables filled by LoadTask and passed by reference to each FeedItemAdapter. A reload
     * refills them in place, so an existing adapter sees the new entries. feedsById is also
     * published as feedRepository.feedsById.
     */
    public Hashtable<Long, com.appyet.data.Module> modulesById;
    public Hashtable<Long, Feed> feedsById;
    /**
     * Saved layout manager state waiting to be applied. setupLayout restores it into the next
     * GridLayoutManager it creates and then clears it, so it is applied at most once.
     */
    public Parcelable listState;
    /**
     * Id of the first completely visible item, taken in onConfigurationChanged. scrollToAnchor
     * scrolls to it and clears it in its finally block, whether or not it was found.
     */
    public Long scrollAnchorId;
    public DisplayType displayType;
    /**
     * Query text for the Search display type. updateActionBarTitle also gives it priority over
     * every other title.
     */
    public String searchTerm;
    /**
     * Size of the first page and the offset where load-more pages start. It is 50, or the
     * adapter's item count when that is larger, so a reload fetches everything already shown
     * again. That count includes the header and the placeholders.
     */
    public long pageSize;
    public com.appyet.data.Module module;
    /**
     * Load-more pages fetched since the last LoadTask. LoadMoreTask increments it before computing
     * its offset, and LoadTask resets it to 0.
     */
    public int page = 0;
    /**
     * Set by LoadMoreTask when a page returns no rows or fewer than 50 entries. While it is true,
     * LoadMoreTask runs no query. onCreate and LoadTask reset it to false.
     */
    public boolean endOfList = true;
    /**
     * Feed link, title and image list for the Preview display type, read from the arguments.
     * LoadTask parses the link and builds a feed with id -1 from the title and the first image.
     */
    public String previewLink;
    public String previewTitle;
    public RelativeLayout tabFrame;
    public TextView appBarSearchView;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Current first-page load. loadItems starts a new LoadTask only when this is null or finished,
     * so overlapping reload requests collapse into one.
     */
    public LoadTask loadTask;
    /**
     * Current page load. It is only ever replaced, never set back to null, so onLoadMore checks
     * its status and starts another only when it is pending or finished.
     */
    public LoadMoreTask loadMoreTask = null;
    public SearchView searchView;
    public AppBarLayout appBarLayout;
    /**
     * True unless the arguments say otherwise. When it is true, onActivityCreated asks the
     * activity for a bottom padding of 8.
     */
    public boolean hideTabStrip = true;
    /**
     * Search action item, null until onCreateOptionsMenu. The click handler on the app-bar search
     * view expands it.
     */
    public MenuItem searchMenuItem = null;
    /**
     * Set in onPause so that the next onResume runs syncItemStates once and then clears it.
     */
    public boolean paused = false;
    public RefreshStatesTask refreshStatesTask;
    /**
     * Broadcast receiver for sync actions. A new one is registered in each onResume and
     * unregistered in onPause.
     */
    public SyncReceiver syncReceiver;
    /**
     * onPause removes every pending callback on this handler, which cancels the first
     * visibleItemsUpdater run posted in onResume if it has not fired yet.
     */
    public Handler refreshHandler = new Handler();
    public TabLayout tabLayout;

    /**
     * Polling task for download and playback indicators. onResume first posts it one second after
     * resume, and updateVisibleItems then reposts it on the fragment view every second.
     */
    public final Runnable visibleItemsUpdater = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }
    };

    // reload the list when the bottom sheet gets hidden or collapsed
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // loadItems ignores the call while a load is running, so several sheet state changes
            // in a row start at most one new load. Exceptions are only logged, so a failing reload
            // cannot break the sheet's state handling.
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    loadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    loadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Top offset in pixels for the pull-to-refresh spinner, converted from dp by
     * DimensionUtils.dpToPx. A top-level list gets 48 dp in landscape or 56 dp in portrait, and a
     * nested one gets 46 dp more (94 or 102). onResume adds it to both progress margins.
     */
    public int getSwipeOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DimensionUtils.dpToPx(appContext, 94.0F);
            } else {
                return DimensionUtils.dpToPx(appContext, 48.0F);
            }
        } else {
            if (getParentFragment() != null) {
                return DimensionUtils.dpToPx(appContext, 102.0F);
            } else {
                return DimensionUtils.dpToPx(appContext, 56.0F);
            }
        }
    }

    /**
     * Resets the paging state before any load and enables the options menu. Settings are loaded
     * before the checks that follow and before every later callback that reads them, such as the
     * theme, sort order and hide-read checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        //reset to defaults
        page = 0;
        endOfList = false;
        scrollAnchorId = null;
        setHasOptionsMenu(true);
        appContext.settings.loadSettings();

        // Tile width is 150 dp on tablets and 130 dp elsewhere, converted to pixels with the
        // current display metrics.
        if (appContext.getResources().getBoolean(R.bool.is_tablet)) {
            tileWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150,
                    appContext.getResources().getDisplayMetrics());
        } else {
            tileWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130,
                    appContext.getResources().getDisplayMetrics());
        }

        itemSpacing = DimensionUtils.dpToPx(appContext, 0.0F);
        smallSpacing = DimensionUtils.dpToPx(appContext, 2.0F);
    }

    /**
     * Inflated with a null parent, so the view comes back unattached and the fragment manager adds
     * it to the container itself.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * The cast targets getActivity rather than the context argument. Rethrowing the
     * ClassCastException with a message makes a host that lacks ItemListener fail at attach time
     * instead of at the first tap.
     */
    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);
        try {
            listener = (ItemListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ItemListener");
        }

    }

    /**
     * Wires the views and reads the arguments. The app bar, tab layout and tab frame are looked up
     * in the activity rather than in this fragment's view, so the activity's layout must already
     * exist. Any exception is logged and skips the rest of the setup.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = this.getView();
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);

            emptyView = view.findViewById(R.id.empty);
            if (appContext.settings.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            //setup main list
            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // The recycled view pool is shared through the application context, so several feed
            // lists can reuse the same row views.
            recyclerView.setRecycledViewPool(appContext.sharedPool);
            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Pull-to-refresh has to work whether the list or the empty text is showing, so all
            // three children are registered as swipeable.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            //handle arguments
            Bundle arguments = this.getArguments();
            // Maps the DisplayType argument to the enum. Feed is treated as Module, and a string
            // not listed here leaves displayType as it was. Without arguments, or without that
            // key, the list is All and moduleId stays null.
            if (arguments != null && arguments.containsKey("DisplayType")) {
                String displayTypeString = arguments.getString("DisplayType");
                moduleId = arguments.getLong("ModuleId");
                if (displayTypeString.equals("Module")) {
                    displayType = DisplayType.Module;
                } else if (displayTypeString.equals("Search")) {
                    displayType = DisplayType.Search;
                    searchTerm = arguments.getString("SearchTerm");
                } else if (displayTypeString.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                } else if (displayTypeString.equals("Feed")) {
                    displayType = DisplayType.Module;
                } else if (displayTypeString.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                } else if (displayTypeString.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = arguments.getString("PreviewLink");
                    previewTitle = arguments.getString("PreviewTitle");
                    previewImages = arguments.getStringArrayList("PreviewImages");
                } else if (displayTypeString.equals("Download")) {
                    displayType = DisplayType.Download;
                } else if (displayTypeString.equals("Media")) {
                    displayType = DisplayType.Media;
                }
            } else {
                displayType = DisplayType.All;
            }

            if (arguments != null && arguments.containsKey("HideTabStrip")) {
                hideTabStrip = arguments.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            // A bottom padding is requested only when the tab strip is hidden.
            if (hideTabStrip) {
                mainActivity.setBottomPadding(8);
            }

            // The home button is kept only when this list is nested in a FeedGroupFragment.
            if (!(getParentFragment() instanceof FeedGroupFragment)) {
                mainActivity.hideHomeButton();
            }

            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
                    pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
                }
                if (savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
                    pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
                }
            }

            appContext.analytics.trackView("FeedArticleList");
            orientation = getActivity().getResources().getConfiguration().orientation;

            // Reuse the existing adapter if there is one, otherwise load the items
            if (feedAdapter == null) {
                loadItems();
            } else {
                // With newdata false, setupLayout keeps the adapter and creates a layout manager
                // only if the recreated RecyclerView has none. The adapter is attached below only
                // when it holds items.
                setupLayout(false, null, false, false);
                if (feedAdapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            paused = false;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Keeps the reading position across configuration changes. The first completely visible item
     * becomes the scroll anchor. When the orientation changed, the layout manager is dropped so
     * that setupLayout builds one with the new column count and restores the saved state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ScreenUtils.applyConfiguration(getActivity());
            if (recyclerView.getLayoutManager() != null && feedAdapter != null) {
                // The cast holds because setupLayout only ever installs GridLayoutManager
                // instances.
                GridLayoutManager mLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                FeedItem item = feedAdapter.getItem(mLayoutManager.findFirstCompletelyVisibleItemPosition());
                if (item != null) {
                    scrollAnchorId = item.getFeedItemId();
                }

            }
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;

                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    // Saved before setLayoutManager(null) so that the position held by the old
                    // manager is not lost.
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }

                recyclerView.setLayoutManager(null);

                // Placeholder spacing depends on the column count. For non-premium users every
                // null, the header included, is stripped and the placeholders are inserted again
                // for the new width, then the header is put back at index 0.
                if (feedAdapter != null && feedAdapter.getItems() != null && !appContext.isPremium) {
                    insertPlaceholders(feedAdapter.getItems(), true, false);
                    //add header
                    feedAdapter.getItems().add(0, null);
                }
            }

            // Runs on every configuration change. When the orientation is unchanged a layout
            // manager is still attached, so this only sets the background again.
            setupLayout(false, null, false, false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Saves the query as a recent suggestion, then replaces the main content with a new search
     * list on the back stack, so Back returns to this list. Returning true tells SearchView that
     * the submit was handled.
     */
    @Override
    public boolean onQueryTextSubmit(final String query) {
        // The authority must match the declared suggestions provider, which is named after the
        // package plus .suggestion.provider. Queries-only mode stores the query text without a
        // second line.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        // Begin a transaction
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment newFragment = new FeedItemFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        // The unfiltered list has no moduleId: its search gets 0, what getLong reads for a missing id.
        args.putLong("ModuleId", moduleId != null ? moduleId : 0L);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        newFragment.setArguments(args);
        // The new fragment is retained across configuration changes, which keeps its feedAdapter
        // so that its onActivityCreated can reuse it.
        newFragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, newFragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commit();

        // Collapsing the action view closes the search field once the new list has been committed.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public void onNavigationChanged() {
        mainActivity.refreshNavigation();
    }

    // pull-to-refresh callback
    @Override
    public void onRefresh() {
        // The spinner is turned off after one second no matter how long the reload or sync below
        // takes. Previews only reload. A Feed module syncs just that module; any other list starts
        // a full sync unless one is already running, and the same toast is shown either way.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        loadItems();
        if (displayType != DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                syncModule();
            } else if (appContext.getRunningSyncCount() == 0) {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                appContext.syncManager.syncAll(true);
            } else {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * setQuery with submit set to true goes through onQueryTextSubmit, so a chosen suggestion is
     * saved and opened like typed text.
     */
    @Override
    public boolean onSuggestionClick(final int position) {
        String suggestion = getSuggestionText(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    /**
     * Returning false lets SearchView apply its default handling when a suggestion is highlighted.
     */
    @Override
    public boolean onSuggestionSelect(final int position) {
        return false;
    }

    /**
     * No live filtering: returning false leaves text changes to SearchView's default behavior.
     */
    @Override
    public boolean onQueryTextChange(final String query) {
        return false;
    }

    /**
     * Builds the long-press menu for the item named by the menu info. toPosition passes the
     * position through unchanged, and a null row such as the header or a placeholder gets no menu.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            //retrieve info
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            //retrieve selected item
            FeedItem item = getItemAt(toPosition(info.position));
            if (item == null) {
                return;
            }

            if (null != item.getTitle()) {
                menu.setHeaderTitle(item.getTitle());
            }

            // Metadata is keyed by feed id and filled by LoadTask from the entries whose Guid
            // matches the feed. A feed without an entry keeps the delete item visible.
            MetadataModuleFeed feedMetadata = appContext.feedRepository.feedMetadata.get(item.getFeed().getFeedId());

            // Set our own ContextMenu instead of the default one
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);
            MenuItem menuItemDelete = menu.findItem(R.id.feeditem_context_menu_delete);

            if (feedMetadata != null) {
                menuItemDelete.setVisible(feedMetadata.IsAllowDelete);
            } else {
                menuItemDelete.setVisible(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        /**
         * Inflate the menu; this adds items to the action bar if it is present.
         * */
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        // search menu
        try {
            // Search visibility setting 1 shows this action item. Setting 2 is handled in
            // onResume, where it shows the search box in the app bar instead.
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.settings.getSearchVisibility() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // The icon tint follows the contrast color of the action bar background: white where
            // white contrasts, grey otherwise.
            if (ColorUtils.getContrastColor(appContext.settings.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Handles selections from the long-press menu. Each known action returns true so the event is
     * consumed, and an exception falls back to the default handling.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = toPosition(info.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Each case breaks out, and the method then returns the superclass result. The layout entry
     * opens the playback speed dialog, the search entry asks the activity to start a search, and
     * changing the read filter stores the setting and reloads the list.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_deleteallread:
                showDeleteDialog(true);
                break;
            case R.id.menu_delete_all:
                showDeleteDialog(false);
                break;
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                loadItems();
                break;
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                loadItems();
                break;
            case R.id.menu_search:
                this.getActivity().onSearchRequested();
                break;
            case R.id.menu_layout:
                showPlaybackSpeedDialog();

                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
             case R.id.menu_mark_all_read:
                markAllRead();
                break;
            case R.id.menu_unsubscribe:
                showUnsubscribeDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the sort choices with the current order checked. Picking one stores it and drops and
     * detaches the adapter. LoadTask then starts from a 50-row first page and builds a fresh
     * adapter through setupLayout, and the dialog closes.
     */
    public final void showSortDialog() {
        try {
            final CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

            builder.setSingleChoiceItems(items, appContext.settings.getSortOrder(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int item) {
                    appContext.settings.setSortOrder(item);
                    feedAdapter = null;
                    recyclerView.setAdapter(feedAdapter);
                    loadItems();
                    dialog.dismiss();
                }
            });

            builder.show();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.trimMemory();
        super.onLowMemory();
    }

    /**
     * Detaching the adapter makes the RecyclerView drop its reference to it and to its bound rows.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Undoes what onResume set up: the adapter is marked inactive, the sync receiver is
     * unregistered, pending posts on refreshHandler are removed and the bottom sheet callback is
     * removed, which keeps each add and remove paired. The list position is saved for the next
     * layout build.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (feedAdapter != null) {
            feedAdapter.setActive(false);
        }
        unregisterSyncReceiver();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        paused = true;
        refreshHandler.removeCallbacksAndMessages(null);
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * Preview hides every entry handled here except the layout one. Otherwise show-read and
     * hide-read are mutually exclusive by the current setting, global metadata can hide them and
     * the delete entries, and unsubscribe is hidden. The layout entry needs a moduleId and
     * permission to switch layouts.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem_show_read = menu.findItem(R.id.menu_show_read);
        MenuItem menuItem_hide_read = menu.findItem(R.id.menu_hide_read);
        MenuItem menuItem_unsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem menuItem_search = menu.findItem(R.id.menu_search);
        MenuItem menuItem_markAllRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem menuItem_deleteall = menu.findItem(R.id.menu_delete_all);
        MenuItem menuItem_deleteallread = menu.findItem(R.id.menu_deleteallread);
        MenuItem menuItem_sort = menu.findItem(R.id.menu_sortby);
        MenuItem menuItem_layout = menu.findItem(R.id.menu_layout);

        if (displayType == DisplayType.Preview) {
            menuItem_show_read.setVisible(false);
            menuItem_hide_read.setVisible(false);
            menuItem_search.setVisible(false);
            menuItem_markAllRead.setVisible(false);
            menuItem_deleteall.setVisible(false);
            menuItem_deleteallread.setVisible(false);
            menuItem_sort.setVisible(false);
            menuItem_unsubscribe.setVisible(false);
        } else {
            menuItem_show_read.setEnabled(true);
            menuItem_hide_read.setEnabled(true);

            if (appContext.settings.isHideRead()) {
                menuItem_show_read.setVisible(true);
                menuItem_hide_read.setVisible(false);
            } else {
                menuItem_show_read.setVisible(false);
                menuItem_hide_read.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                menuItem_show_read.setVisible(false);
                menuItem_hide_read.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                menuItem_deleteall.setVisible(false);
                menuItem_deleteallread.setVisible(false);
            }

            menuItem_unsubscribe.setVisible(false);

                menuItem_layout.setVisible(moduleId == null ? false : true);
                if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                    menuItem_layout.setVisible(false);
                }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Re-registers what onPause removed and restores this list's screen: the app bar is expanded,
     * any open search query is cleared, the search box visibility and title are set, and the
     * spinner offset is applied.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainActivity.registerFragment(this);

        if (feedAdapter != null) {
            feedAdapter.setActive(true);
        }
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        this.setMenuVisibility(true);
        appBarLayout.setExpanded(true);
        if (mainActivity.isSearchOpen()) {
            mainActivity.setSearchQuery(null, false);
        }
        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);
        // The app-bar search box is wired only for top-level lists that are not previews. Its
        // click expands the search action item, and it is shown only when the search visibility
        // setting is 2.
        if (!(getParentFragment() instanceof ModuleHostFragment) && displayType != DisplayType.Preview) {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });

                if (appContext.settings.getSearchVisibility() == 2) {
                    appBarSearchView.setVisibility(View.VISIBLE);
                } else {
                    appBarSearchView.setVisibility(View.GONE);
                }
            }
        } else {
            appBarSearchView.setVisibility(View.GONE);
        }
        registerSyncReceiver();
        appContext.analytics.trackScreen(ScreenType.FeedArticleView);

        // The orientation may have changed while another screen was on top. The list state is
        // saved first so that the rebuilt layout manager can restore it.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            setupLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }
        updateActionBarTitle();
        // Runs RefreshStatesTask once after a pause so the loaded rows take on their current
        // database state without a full reload.
        if (paused) {
            syncItemStates();
            paused = false;
        }
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.addBottomSheetCallback(bottomSheetCallback);
        // First polling run one second after resume. updateVisibleItems schedules the later runs.
        refreshHandler.postDelayed(visibleItemsUpdater, 1000);
        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionBarSize = getSwipeOffset();
        // Both spinner positions are shifted down by the app bar offset from getSwipeOffset.
        swipeRefresh.setProgressViewOffset(false, progressBarStartMargin + actionBarSize, actionBarSize + progressBarEndMargin);
        if (!appContext.isPremium) {
            mainActivity.updateActionButtons();
        }

    }

    /**
     * Stores the scroll flags and, when a layout manager exists, its current state under
     * LIST_STATE_KEY.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        state.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            state.putParcelable(LIST_STATE_KEY, listState);
        }
    }

    /**
     * A restored state replaces listState, so setupLayout applies the saved position when it next
     * creates a layout manager.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //callback interface implemented by the hosting activity
    public interface ItemListener {
        /**
         * Receives the adapter's own list, nulls included, with the paging state and moduleId, so
         * the receiver can keep paging from where this list stopped. position is an adapter
         * position, counted with the header at 0.
         */
        void openFeedList(List<FeedItem> items, com.appyet.data.Module module, DisplayType displayType, String searchTerm, int page,
                          boolean endOfList, int position, Long moduleId);
    }

    /**
     * Loads the first page again from scratch. Views are touched only in onPreExecute and
     * onPostExecute. doInBackground fills the lookup tables, fetches the rows and prepares the
     * list with placeholders and the header.
     */
    public class LoadTask extends AsyncLoader<Void, Void, Void> {

        public List<FeedItem> items;

        public LoadTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            startRefreshing();

            // The paging state is reset before the fetch so that a load-more started afterwards
            // counts its pages from this reload.
            page = 0;
            endOfList = false;
            if (scrollListener != null) {
                scrollListener.reset();
            }
            // Keeps every row already shown. With 112 adapter entries, pageSize becomes 112 and
            // the query below asks for (0 + 1) * 112 rows; with 30 entries it stays 50.
            if (feedAdapter != null && feedAdapter.getItemCount() > 50L) {
                pageSize = feedAdapter.getItemCount();
            } else {
                pageSize = 50L;
            }
        }

        @Override
        public Void doInBackground(final Void... params) {
            try {
                List<com.appyet.data.Module> modules = appContext.database.getModules();

                // The tables are created once and then refilled in place, so adapters that hold
                // them keep valid references.
                if (modulesById == null) {
                    modulesById = new Hashtable<>();
                }
                if (modules != null) {
                    for (com.appyet.data.Module item : modules) {
                        modulesById.put(item.getModuleId(), item);
                    }
                } else {
                    modulesById.clear();
                }

                // module stays null for the unfiltered list and when the id is not among the
                // modules. MarkAllReadTask, showItemMenu and setupLayout each treat null as having
                // no module-specific behavior.
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feeds = appContext.database.getFeeds();
                appContext.feedRepository.feedList = feeds;
                if (feedsById == null) {
                    feedsById = new Hashtable<>();
                }
                // feedMetadata is cleared and rebuilt on each load. Each feed gets the first
                // metadata entry whose Guid equals its own, and feeds without a match get no
                // entry, which the delete checks treat as allowed.
                if (appContext.feedRepository.feedMetadata == null) {
                    appContext.feedRepository.feedMetadata = new Hashtable<>();
                } else {
                    appContext.feedRepository.feedMetadata.clear();
                }
                if (feeds != null) {
                    for (Feed item : feeds) {
                        feedsById.put(item.getFeedId(), item);

                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(item.getGuid())) {
                                appContext.feedRepository.feedMetadata.put(item.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                appContext.feedRepository.feedsById = feedsById;

                // page is 0 here, so each limit equals pageSize at offset 0. FeedGroup decodes the
                // module's JSON into feed ids and leaves items null when none are listed. Module
                // and Media query by moduleId.
                switch (displayType) {
                    case Module:
                    case Media:
                    case Download:
                    case All:
                    case FeedGroup:
                    case Search:
                    case FeedQuery:
                        if (displayType == DisplayType.All) {
                            items = appContext.database.getAllItems(pageSize * (page + 1), 0L);
                        } else if (displayType == DisplayType.Search) {
                            items = appContext.database.searchItems(searchTerm, (page + 1) * pageSize, 0L);
                        } else if (displayType == DisplayType.FeedQuery) {
                            items = appContext.feedRepository.queryItems(module, (page + 1) * pageSize, 0L);
                        } else if (displayType == DisplayType.Download) {
                            // Download lists are limited to the request ids of the tracked
                            // downloads, gathered by collectDownloadIds.
                            items = appContext.database.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), (page + 1) * pageSize, 0L);
                        } else if (displayType == DisplayType.FeedGroup) {
                            Gson gson = new Gson();
                            FeedGroupData data = gson.fromJson(module.getJsonData(), FeedGroupData.class);
                            if (data != null && data.feedIds != null && data.feedIds.size() > 0) {
                                items = appContext.database.getFeedGroupItems(data, (page + 1) * pageSize, 0L);
                            }
                        } else {
                            items = appContext.database.getModuleItems(moduleId, (page + 1) * pageSize, 0L);
                        }
                        break;
                    // Tries RSS, then Atom, then RDF. Each later parser runs only when the one
                    // before failed or returned nothing, and the feed type is tagged on success.
                    case Preview:
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        try {
                            FeedParseResult result = null;
                            long maxId = -1;
                            result = new RssParser(appContext).parse(feed);
                            if (result != null && result.getOutcome() == FeedParseResult.Outcome.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            if (result == null || result.getOutcome() == FeedParseResult.Outcome.Failed) {
                                result = new AtomParser(appContext).parse(feed);
                                if (result != null && result.getOutcome() == FeedParseResult.Outcome.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (result == null || result.getOutcome() == FeedParseResult.Outcome.Failed) {
                                result = new RdfParser(appContext).parse(feed);
                                if (result != null && result.getOutcome() == FeedParseResult.Outcome.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            // A failed or empty parse, or a NoChange result, leaves the method
                            // early and skips the empty-list, flag and header steps at the end.
                            if (result == null || result.getOutcome() == FeedParseResult.Outcome.Failed ||
                                    result.getFeed() == null || result.getFeed().getFeedItems() == null) {
                                return null;
                            }
                            if (result.getOutcome() == FeedParseResult.Outcome.NoChange) {
                                return null;
                            }

                            items = result.getFeed().getFeedItems();
                            // Preview rows point at a feed with id -1 built from the preview
                            // title, link and first image. It is put into the shared feedsById so
                            // that adapter lookups by feed id find it.
                            module = new com.appyet.data.Module();
                            Feed dummyFeed = new Feed();
                            dummyFeed.setFeedId(-1L);
                            dummyFeed.setLink(previewLink);
                            dummyFeed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0) {
                                dummyFeed.setImageLink(previewImages.get(0));
                            }
                            appContext.feedRepository.feedsById.put(dummyFeed.getFeedId(), dummyFeed);
                            for (FeedItem previewItem : items) {
                                previewItem.setFeed(dummyFeed);
                                // Preview items get ids -1, -2, … in parse order, so the id < 0
                                // skips in RefreshStatesTask and updateVisibleItems exclude them.
                                previewItem.setFeedItemId(maxId);
                                // Each preview item is handed to the sync manager along with its
                                // feed.
                                appContext.syncManager.addPreviewItem(dummyFeed, previewItem);
                                maxId--;
                            }
                            appContext.syncManager.savePreviewItems(items, false);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                }
                // Each path that reaches here ends with a non-null list: flags are cleared,
                // placeholders are inserted for non-premium users and a null header is put at
                // index 0. The empty checks rely on this, since a count of 1 means only the
                // header.
                if (items == null) {
                    items = new ArrayList<>();
                }
                loadedCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        FeedItem feedItem = items.get(i);
                        feedItem.setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!appContext.isPremium) {
                    insertPlaceholders(items, false, false);
                }

                //add header
                items.add(0, null);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        /**
         * Skips all view work if the fragment was detached in the meantime. The first load, or one
         * after the adapter was detached, builds an adapter through setupLayout, while later loads
         * swap the list into the existing adapter. loadTask is cleared after a completed pass, and
         * loadItems also accepts a finished task.
         */
        @Override
        public void onPostExecute(final Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                scheduleRefreshStop();

                if (!(getParentFragment() instanceof FeedGroupFragment)) {
                    updateActionBarTitle();
                }

                if (feedAdapter == null || recyclerView.getAdapter() == null) {
                    setupLayout(true, items, false, false);
                } else {
                    feedAdapter.setItems(items);
                }

                // Only the header is present, so the empty text replaces the list.
                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            loadTask = null;
        }
    }

    /**
     * Fetches the next 50 rows after those already loaded and appends them, with placeholders for
     * non-premium users. There is no Preview case, so a preview gets no rows and is marked as
     * ended.
     */
    public class LoadMoreTask extends AsyncLoader<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(final Void... params) {
            try {
                // page is incremented first, so page 1 reads at offset pageSize and page n at
                // pageSize + (n - 1) * 50. With pageSize 50, the first three calls read offsets
                // 50, 100 and 150.
                page++;
                if (feedAdapter != null && !endOfList) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            items = appContext.database.getModuleItems(moduleId, 50L, pageSize + (page - 1) * 50L);
                            break;
                        case FeedGroup:
                            Gson gson = new Gson();
                            FeedGroupData data = gson.fromJson(module.getJsonData(), FeedGroupData.class);
                            if (data != null && data.feedIds != null && data.feedIds.size() > 0) {
                                items = appContext.database.getFeedGroupItems(data, 50L, pageSize + (page - 1) * 50L);
                            }
                            break;
                        case FeedQuery:
                            items = appContext.feedRepository.queryItems(module, 50L, pageSize + (page - 1) * 50L);
                            break;
                        case Download:
                            items = appContext.database.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50L, pageSize + (page - 1) * 50L);
                            break;
                        case Search:
                            items = appContext.database.searchItems(searchTerm, 50L, pageSize + (page - 1) * 50L);
                            break;
                        case All:
                            items = appContext.database.getAllItems(50L, pageSize + (page - 1) * 50L);
                            break;
                    }
                }

                // insertPlaceholders in append mode continues the placeholder spacing of the
                // adapter's current list, and it accepts a null list.
                if (!appContext.isPremium) {
                    insertPlaceholders(items, false, true);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // The under-50 test counts the page after the placeholders were added. Once
                // endOfList is set, no further page is queried until a reload.
                if (items == null || items.size() == 0) {
                    endOfList = true;
                } else {
                    feedAdapter.addItems(items);
                    loadedCount = feedAdapter.getItemCount();
                    if (items.size() < 50L) {
                        endOfList = true;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Flips the star of the item at an adapter position, both in memory and in the database. The
     * item is captured in onPreExecute, and a null there, such as the header or a placeholder,
     * makes doInBackground do nothing.
     */
    public class ToggleStarTask extends AsyncLoader<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public ToggleStarTask(final int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();
            try {
                item = getItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(final Void... params) {
            try {
                if (item == null) {
                    return null;
                }
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.database.setStarred(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.database.setStarred(item.getFeedItemId(), true);

                    // Starring also marks the item unread when the unread-on-star setting is on.
                    // Unstarring never touches the read state.
                    if (appContext.settings.isUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.database.setRead(item, false);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            scheduleRefreshStop();
            feedAdapter.updateItem(item);
        }
    }

    /**
     * Toggles the played state of an enclosure through its playback position. Fully played
     * (position equal to a positive duration) goes back to 0 and unread. With a known duration, a
     * partly played item jumps to the end and is marked read, so 1200 of 3600 becomes 3600. With
     * no duration, a position above 0 resets to 0 and unread, and 0 becomes 1 and read.
     */
    public class TogglePlayedTask extends AsyncLoader<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public TogglePlayedTask(final int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();
            try {
                item = getItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(final Void... params) {
            try {
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    // The read state is written to the database only when the flag actually
                    // changes.
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.database.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.database.setPlaybackPosition(item.getFeedItemId(), 0);
                } else {
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.database.setRead(item, false);
                        }
                    } else {
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setRead(item, true);
                        }
                    }
                    // One position write covers the three cases of this branch.
                    appContext.database.setPlaybackPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            scheduleRefreshStop();
            feedAdapter.updateItem(item);
            mainActivity.refreshCounts();
        }
    }

    /**
     * Flips the read flag of the item at the position in memory and in the database, then
     * refreshes the row and the activity's counts. A null item throws inside doInBackground, and
     * the exception is caught and logged.
     */
    public class ToggleReadTask extends AsyncLoader<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleReadTask(final int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();
            try {
                item = getItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(final Void... params) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.database.setRead(item, false);

                } else {
                    item.setIsRead(true);
                    appContext.database.setRead(item, true);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            scheduleRefreshStop();
            feedAdapter.updateItem(item);
            mainActivity.refreshCounts();
        }
    }

    /**
     * Marks everything in the current list read and then reloads it.
     */
    public class MarkAllReadTask extends AsyncLoader<Void, Void, Void> {
        public MarkAllReadTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();
        }

        @Override
        public Void doInBackground(final Void... params) {
            // Feed, Media and FeedGroup modules are marked read by moduleId. A FeedQuery module
            // looks for the metadata query whose module Id and Guid match, passes it to
            // deleteQuery and stops at the first match. Any other case passes the adapter's loaded
            // rows, nulls included, to markItemsRead.
            try {
                // The unfiltered list and a search from it have no module and take the last branch.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    appContext.database.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == metadataModuleFeedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                appContext.database.deleteQuery(metadataModuleFeedSql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    List<FeedItem> items = feedAdapter.getItems();
                    appContext.database.markItemsRead(items);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // After the database write the rows are reloaded and the activity's counts are
            // refreshed.
            loadItems();
            scheduleRefreshStop();
            mainActivity.refreshCounts();
        }
    }

    /**
     * Applies the current database state to the rows already loaded without reloading the list.
     * The database copies are indexed by id. Rows whose compare against the copy returns false get
     * applyChange, and only then is notifyDataSetChanged called. Null rows and negative preview
     * ids are skipped.
     */
    public class RefreshStatesTask extends AsyncLoader<Void, Void, Void> {
        public boolean changed;
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;

        public RefreshStatesTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            startRefreshing();
        }

        @Override
        public Void doInBackground(final Void... params) {
            try {
                items = appContext.database.getItemsForRefresh(feedAdapter.getItems());
                itemsById = new Hashtable<>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }
                for (int i = 0; i < feedAdapter.getItemCount(); i++) {
                    FeedItem feedItem = feedAdapter.getItem(i);
                    if (feedItem == null || feedItem.getFeedItemId() == null || feedItem.getFeedItemId() < 0) {
                        continue;
                    }
                    FeedItem itemForRefresh = itemsById.get(feedItem.getFeedItemId());
                    if (itemForRefresh != null && !itemForRefresh.compare(feedItem, appContext)) {
                        feedItem.applyChange(itemForRefresh);
                        changed = true;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                scheduleRefreshStop();

                if (!(getParentFragment() instanceof FeedGroupFragment)) {
                    updateActionBarTitle();
                }

                if (feedAdapter != null && recyclerView.getAdapter() != null) {
                    if (changed)
                        feedAdapter.notifyDataSetChanged();
                }

                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // With newdata false, setupLayout keeps the adapter and creates a layout manager
                // only when none is attached.
                setupLayout(false, null, false, false);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            refreshStatesTask = null;
        }
    }

    /**
     * Deletes one item. With showUndo, the row is removed from the adapter at once and a snackbar
     * offers Undo for 6 seconds. Undo runs the task again for the same item with showUndo false,
     * and that path reloads the list after 500 ms instead of changing the adapter.
     */
    public class DeleteItemTask extends AsyncLoader<Void, Void, Void> {
        public final boolean showUndo;
        public FeedItem item;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        private void undoDelete(final View view) {
            new DeleteItemTask(item, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();
        }

        @Override
        public Void doInBackground(final Void... params) {
            try {
                MetadataModuleFeed feedMetadata = appContext.feedRepository.feedMetadata.get(item.getFeed().getFeedId());
                // The deletion is skipped when the feed's metadata forbids it. A feed without
                // metadata counts as allowed.
                if (feedMetadata == null || feedMetadata.IsAllowDelete) {
                    appContext.database.markDeleted(item, showUndo);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            if (showUndo) {
                feedAdapter.removeItem(item);
                List<FeedItem> feedItems = feedAdapter.getItems();
                if (appContext.feedRepository != null && feedItems != null) {
                    feedItems.remove(item);
                }
                Snackbar snackbar = Snackbar
                        .make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.settings.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, view -> undoDelete(view));
                snackbar.show();

                mainActivity.updateActionButtons();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadItems();
                    }
                }, 500);
            }
            scheduleRefreshStop();
            mainActivity.refreshCounts();
        }
    }

    /**
     * Deletes each deletable row of the current list. When built without items, it queries up to
     * 50000 rows for the display type and keeps only those it may delete: only read ones when
     * readOnly, never starred ones, and none from feeds whose metadata forbids deletion. The count
     * returned by markItemsDeleted goes into the snackbar.
     */
    public class DeleteAllItemsTask extends AsyncLoader<Void, Void, Void> {
        public final boolean showUndo;
        public List<FeedItem> items;
        public boolean readOnly;
        public List<FeedItem> loadedItems;
        public boolean hasItems;
        public int deletedCount = 0;

        /**
         * hasItems records whether a list was supplied. Undo passes the collected list back, so
         * the rerun skips the query and works on exactly the same items.
         */
        public DeleteAllItemsTask(List<FeedItem> items, boolean showUndo, boolean readOnly) {
            this.showUndo = showUndo;
            if (items == null) {
                this.items = new ArrayList<>();
                this.readOnly = readOnly;
                this.hasItems = false;
            } else {
                this.items = items;
                this.readOnly = readOnly;
                this.hasItems = true;
            }
        }

        /**
         * Undo reruns with the same items and showUndo false, and afterwards only reloads the
         * list.
         */
        private void undoDelete(final View view) {
            new DeleteAllItemsTask(items, false, readOnly).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefreshing();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(final Void... params) {
            try {
                if (!hasItems) {
                    switch (displayType) {
                        case Module:
                        case Media:
                        case All:
                        case FeedGroup:
                        case Search:
                        case FeedQuery:
                        case Download:
                            if (displayType == DisplayType.All) {
                                loadedItems = appContext.database.getAllItems(50000L, 0L);
                            } else if (displayType == DisplayType.Search) {
                                loadedItems = appContext.database.searchItems(searchTerm, 50000L, 0L);
                            } else if (displayType == DisplayType.FeedQuery) {
                                loadedItems = appContext.feedRepository.queryItems(module, 50000L, 0L);
                            } else if (displayType == DisplayType.Download) {
                                loadedItems = appContext.database.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50000L, 0L);
                            } else if (displayType == DisplayType.FeedGroup) {
                                Gson gson = new Gson();
                                FeedGroupData data = gson.fromJson(module.getJsonData(), FeedGroupData.class);
                                if (data != null && data.feedIds != null && data.feedIds.size() > 0) {
                                    loadedItems = appContext.database.getFeedGroupItems(data, 50000L, 0L);
                                }
                            } else {
                                loadedItems = appContext.database.getModuleItems(moduleId, 50000L, 0L);
                            }
                            break;
                    }
                    for (FeedItem item : loadedItems) {
                        if (readOnly && !item.getIsRead()) {
                            continue;
                        }
                        if (item.getIsStar()) {
                            continue;
                        }
                        MetadataModuleFeed metadataModuleFeed = appContext.feedRepository.feedMetadata.get(item.getFeed().getFeedId());
                        if (metadataModuleFeed != null && !metadataModuleFeed.IsAllowDelete) {
                            continue;
                        }
                        items.add(item);
                    }
                }
                if (items != null) {
                    deletedCount = appContext.database.markItemsDeleted(items, showUndo);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                if (showUndo) {
                    loadItems();
                    scheduleRefreshStop();
                    mainActivity.refreshCounts();
                    Snackbar snackbar = Snackbar
                            .make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.settings.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, view -> undoDelete(view));
                    snackbar.show();
                    mainActivity.updateActionButtons();
                } else {
                    loadItems();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Finds the module behind the item's feed and opens it in the activity. A row without a feed,
     * or whose feed is not in feedsById, opens nothing.
     */
    public class OpenModuleTask extends AsyncLoader<Void, Void, Void> {
        public final int position;
        public com.appyet.data.Module module;

        public OpenModuleTask(final int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefreshing();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(final Void... params) {
            try {
                FeedItem item = feedAdapter.getItem(position);
                if (item != null && item.getFeed() != null) {
                    com.appyet.data.Feed feed = feedsById.get(item.getFeed().getFeedId());
                    if (feed != null) {
                        module = appContext.database.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                if (module != null) {
                    mainActivity.openFeed(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Unsubscribes the module of this list, runs the database cleanup and pops the back stack to
     * leave the list. No spinner is shown.
     */
    public class UnsubscribeTask extends AsyncLoader<Void, Void, Void> {
        public UnsubscribeTask() {
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(final Void... params) {
            appContext.database.unsubscribeModule(moduleId, false);
            appContext.database.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * The title is chosen in this order: the search term, then the preview title, then the module
     * name through ModuleUtils.getTitle. Nothing changes when onResume found no app-bar search
     * view or when none of the three applies.
     */
    public void updateActionBarTitle() {
        try {
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setTitle(previewTitle);
                } else if (module != null) {
                    String title = ModuleUtils.getTitle(appContext, module.getName());
                    mainActivity.setTitle(title);
                }
            }
        } catch (Exception ex) {
            // Exceptions without a message are not logged.
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Counts a pending operation and asks for the spinner 500 ms later. If scheduleRefreshStop
     * runs first, the counter is 0 by then and the spinner never appears: a task started at 0 ms
     * and finished at 200 ms shows nothing.
     */
    public final void startRefreshing() {
        refreshCounter++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCounter > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    private void stopRefreshing() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Resets the counter to 0 rather than decrementing it, so the first finishing task ends the
     * spinner even if others are still running. The stop itself is delayed by 500 ms.
     */
    public final void scheduleRefreshStop() {
        refreshCounter = 0;
        swipeRefresh.postDelayed(() -> {
            stopRefreshing();
        }, 500);
    }

    /**
     * Hands the full list, nulls included, with the paging state to the host. position is the
     * adapter position.
     */
    public final void openItem(final int position) {
        listener.openFeedList(feedAdapter.getItems(), module, displayType, searchTerm, page, endOfList, position, moduleId);
    }

    /**
     * Returns null for the header at index 0 and for placeholders, and callers check for that.
     */
    public final FeedItem getItemAt(final int position) {
        return feedAdapter.getItem(position);
    }

    /**
     * Builds a bottom sheet menu for the item. Nothing is shown for the unfiltered list, for
     * previews, for header or placeholder rows, or, for items with an enclosure, when no download
     * manager exists. The ids collected in overflowItems are left out of the inflated menu.
     */
    public final void showItemMenu(final int position) {
        if (module == null) {
            return;
        }
        if (displayType == DisplayType.Preview) {
            return;
        }
        FeedItem item = getItemAt(toPosition(position));
        if (item == null) {
            return;
        }

        MetadataModuleFeed feedMetadata = appContext.feedRepository.feedMetadata.get(item.getFeed().getFeedId());

        int theme;
        if (appContext.settings.isDarkTheme()) {
            theme = R.style.BottomSheetDialogDark;
        } else {
            theme = R.style.BottomSheetDialogLight;
        }
        final BottomSheetMenuDialog dialog = new BottomSheetMenuDialog(getActivity(), theme);
        MenuSheetView menuView = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openModule(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadMedia(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    appContext.mediaPlayer.removeItem(item);
                    feedAdapter.updateItem(item);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_resume) {
                    appContext.mediaPlayer.resumeItem(item);
                    feedAdapter.updateItem(item);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_pause) {
                    appContext.mediaPlayer.pauseItem(item);
                    feedAdapter.updateItem(item);
                    return true;
                }
                return true;
            }
        }, appContext.settings.isDarkTheme());

        List<Integer> overflowItems = new ArrayList<>();
        // Delete is left out when the feed's metadata entry or the global setting forbids deletion.
        if ((feedMetadata != null && !feedMetadata.IsAllowDelete) || !appContext.metadata.MetadataSetting.IsAllowDelete) {
            overflowItems.add(R.id.feeditem_context_menu_delete);
        }
        // Go to channel is left out for FeedQuery and FeedGroup modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            overflowItems.add(R.id.feeditem_context_menu_goto_channel);
        }
        // For an enclosure, the download state decides the entries. With no download, resume,
        // pause and delete are left out. With one, the start-download entry is left out, along
        // with resume while downloading, pause when failed, stopped or queued, and both when
        // completed. Items without an enclosure drop every media entry and toggle played.
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(item.getMediaUrl());

            if (download == null) {
                overflowItems.add(R.id.menu_resume);
                overflowItems.add(R.id.menu_pause);
                overflowItems.add(R.id.menu_delete);
            } else {
                overflowItems.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    overflowItems.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    overflowItems.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    overflowItems.add(R.id.menu_resume);
                    overflowItems.add(R.id.menu_pause);
                }
            }
        } else {
            overflowItems.add(R.id.menu_resume);
            overflowItems.add(R.id.menu_pause);
            overflowItems.add(R.id.menu_delete);
            overflowItems.add(R.id.menu_media_download);
            overflowItems.add(R.id.feeditem_context_menu_toggle_played);
        }

        // menu_download is left out for items without an enclosure and for enclosures that already
        // have a download.
        boolean showDownload = false;
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(item.getMediaUrl());
            if (download == null) {
                showDownload = false;
            } else {
                showDownload = true;
            }
        } else {
            showDownload = true;
        }
        if (showDownload) {
            overflowItems.add(R.id.menu_download);
        }

        // When the global setting forbids podcast downloads, every media entry is left out.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            overflowItems.add(R.id.menu_resume);
            overflowItems.add(R.id.menu_pause);
            overflowItems.add(R.id.menu_delete);
            overflowItems.add(R.id.menu_media_download);
        }

        menuView.inflateMenu(R.menu.feeditem_context_menu, overflowItems);
        if (appContext.settings.isDarkTheme()) {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // The sheet opens fully expanded and skips the collapsed state, so dragging it down hides
        // it in one step.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(menuView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Starts a download only when none exists for the item's media URL. The feed item id becomes
     * the download id, which collectDownloadIds later parses back into a Long.
     */
    public void downloadMedia(int position) {
        FeedItem item = getItemAt(position);
        if (item == null) {
            return;
        }
        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        if (downloadTracker.getDownload(item.getMediaUrl()) == null) {
            downloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            appContext.settings.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.updateActionButtons();
        }
    }

    private boolean onItemLongClick(RecyclerView parent, int position, View view) {
        showItemMenu(position);
        return true;
    }

    private void onItemClick(RecyclerView parent, int position, View view) {
        openItem(position);
    }

    /**
     * Identity mapping: adapter positions are used as they are.
     */
    public final int toPosition(final int position) {
        return position;
    }

    /**
     * Builds the id list for the Download display type from the request id of each tracked
     * download. The ids are parsed with Long.valueOf, so a non-numeric id throws
     * NumberFormatException, which the calling task catches and logs.
     */
    public final List<Long> collectDownloadIds() {
        ArrayList<Long> downloadIds = new ArrayList<>();
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Map<Uri, Download> downloadList = downloadTracker.getDownloads();
        for (Map.Entry<Uri, Download> entry : downloadList.entrySet()) {
            Download download = entry.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null) {
                    downloadIds.add(Long.valueOf(request.id));
                }
            }
        }
        return downloadIds;
    }

    /**
     * Marks all items read, asking first when the confirmation setting is on. Both buttons share
     * one listener, and only the positive one starts MarkAllReadTask.
     */
    public void markAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new MarkAllReadTask().execute();
                            break;
                    }
                }
            };

            if (appContext.settings.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Called for each new layout manager so that taps reach openItem and long presses reach
     * showItemMenu.
     */
    public final void setupItemClickListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((parent, position, view) -> onItemClick(parent, position, view));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((parent, position, view) -> onItemLongClick(parent, position, view));
    }

    public final void toggleStar(final int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleRead(final int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void togglePlayed(final int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void openModule(final int position) {
        new OpenModuleTask(position).execute();
    }

    public final void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * Sets up the action-bar SearchView: the text follows the locale direction, the view starts
     * iconified, and it takes its searchable configuration from the host activity. Submit, close
     * and suggestion events come back to this fragment.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);

        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(this.getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Applies a new layout string to the module and rebuilds the list for it. For non-premium
     * users, the placeholders are spaced again for the new layout and the header is put back. The
     * adapter and layout manager are detached, and setupLayout builds both again from the same
     * list.
     */
    @Override
    public void onLayoutChanged(String newLayout) {
        module.setLayout(newLayout);
        List<FeedItem> feedItems = feedAdapter.getItems();

        if (!appContext.isPremium) {
            insertPlaceholders(feedItems, true, false);
            feedItems.add(0, null);
        }
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        setupLayout(true, feedItems, false, true);
        if (feedAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(feedAdapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inserts null placeholder entries into a list. allreplace first strips every null, the header
     * included, so the caller must add the header again. endAppend continues the spacing of the
     * adapter's list for a page being appended. The spacing comes from the module's layout and the
     * screen width.
     */
    public final void insertPlaceholders(List<FeedItem> items, boolean allreplace, boolean endAppend) {
        //Remove nulls if there is
        if (allreplace) {
            Iterator<FeedItem> i = items.iterator();
            while (i.hasNext()) {
                FeedItem o = i.next();
                if (o == null) {
                    i.remove();
                }
            }
        }
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Width in dp, which the thresholds below compare against.
        float dpWidth = outMetrics.widthPixels / density;
        int placeholderGap = 10;
        int span = 1;

        if (getActivity() != null) {
            // Span is 1 below 660 dp (plus twice itemSpacing) and 2 from there on. A 411 dp phone
            // gets 1 and an 800 dp tablet gets 2.
            if (dpWidth >= 640 + 20 + (2 * itemSpacing)) {
                span = 2;
            }
            if (dpWidth >= 960 + 20 + (2 * itemSpacing)) {
                span = 2;
            }
        }
        // position of the first placeholder
        int firstSlot = span;

        // With no module, or with a layout that is neither grid nor magazine, the defaults stand:
        // the first placeholder at span, then one every 11 positions.
        if (module != null) {
            // An empty layout is filled in from the default layout setting and written into the
            // module, so setupLayout later sees the same value.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT")
                    || module.getLayout().equals("TILE")) {
                // Grid layouts space placeholders by rows. With span 1, GRID and GRID_COMPACT give
                // firstSlot 3 and placeholderGap 15, while TILE gives span 2, placeholderGap 10 and
                // firstSlot 2.
                firstSlot = span * 3;
                placeholderGap = firstSlot * 5;
                if (module.getLayout().equals("TILE")) {
                    span = span * 2;
                    placeholderGap = span * 5;
                    firstSlot = span;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE")
                    || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // Magazine layouts use placeholderGap = span * 5 for the X2/X3 variants and firstSlot =
                // span. Plain CARD_MAGAZINE and CARD_MAGAZINE_FLAT keep span 1 and placeholderGap 10.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        span = span * 2;
                        placeholderGap = span * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        span = span * 3;
                        placeholderGap = span * 5;
                    }
                } else {
                    if (!module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                            span = span * 3;
                            placeholderGap = span * 5;
                        }
                    } else {
                        span = span * 2;
                        placeholderGap = span * 5;
                    }
                }
                firstSlot = span;
            }
        }

        // insert null placeholders into the list
        if (endAppend && !allreplace) {
            // itemsSincePlaceholder is the number of real items after the last placeholder in the list the
            // adapter already holds, counted modulo placeholderGap + 1. The -2 covers the null header
            // at index 0 and the placeholder itself. Example with firstSlot 1 and placeholderGap 10: a
            // first page of 50 items gets nulls at 1, 12, 23, 34 and 45, so with the header the
            // adapter holds 56 entries. Then (56 - 1 - 2) % 11 = 9.
            int itemsSincePlaceholder = (feedAdapter.getItems().size() - firstSlot - 2) % (placeholderGap + 1);

            if (items != null) {
                // The first null of the new page goes at placeholderGap - itemsSincePlaceholder so the run of real
                // items continues across the page boundary. Continuing the example, 10 - 9 = 1:
                // one more item completes the run of ten, then a null. Further nulls follow every
                // placeholderGap + 1 positions.
                for (int i = placeholderGap - itemsSincePlaceholder; i <= items.size(); i = i + placeholderGap + 1) {
                    items.add(i, null);
                }
            }
        } else {
            if (items != null) {
                // Fresh lists get a null at firstSlot and then every placeholderGap + 1 positions. The
                // bound is <= size, so a null may land at the very end. Example with firstSlot 1
                // and placeholderGap 10 on 25 items: nulls at 1, 12 and 23, leaving 28 entries.
                for (int i = firstSlot; i <= items.size(); i = i + placeholderGap + 1) {
                    items.add(i, null);
                }
            }
        }
    }

    /**
     * Builds the adapter and the layout manager for the module's layout. newdata creates a new
     * adapter over feedItems. A GridLayoutManager is created only when none is attached or when
     * append is set, which keeps repeated calls cheap, and fix then scrolls to the anchor. The
     * view background is set on each call. A null module or an unknown layout uses the plain list
     * branch at the end.
     */
    public final void setupLayout(boolean newdata, List<FeedItem> feedItems, boolean fix, boolean append) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        int span = 1;

        if (getActivity() != null) {
            if (dpWidth >= 640 + 20 + (2 * itemSpacing)) {
                span = 2;
            }
            if (dpWidth >= 960 + 20 + (2 * itemSpacing)) {
                span = 2;
            }
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            // GRID and GRID_COMPACT use 3 columns per span and TILE uses 2, so span 2 gives 6 or 4
            // columns. The adapter is given columns + 1.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.settings.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int layout;
                int columns = span * SPAN_3;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    layout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    columns = span * SPAN_2;
                    layout = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    layout = R.layout.feeditem_grid_item_classic_simple;
                }
                if (newdata) {
                    feedAdapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                            layout, -1, DimensionUtils.dpToPx(appContext, 6.0F), true, false, module.getLayout(), mainActivity.getFeedItemStyle(), columns + 1);
                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || append) {
                    final GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columns);

                    final int columnsFix = columns;
                    // Header, placeholder and view type -2 rows take the full row width and other
                    // rows take one cell, so a placeholder never shares a row with items.
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(final int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            int type = feedAdapter.getItemViewType(position);

                            switch (type) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return columnsFix;
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return columnsFix;
                                case -2:
                                    return columnsFix;
                            }
                            return 1;
                        }
                    });

                    // The saved position is applied to the new manager before it is attached, then
                    // cleared so that later rebuilds do not jump back.
                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    // After attaching, the scroll listener is bound again to the new manager and
                    // any old decorations are removed.
                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    clearItemDecorations();
                    getSwipeOffset();
                    setupItemClickListeners();

                    if (fix) {
                        // Grid anchors target the position one full row of columns before the
                        // anchor item.
                        scrollToAnchor(columns);
                    }
                }
                return;
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.settings.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                final int columns = span * 1;
                if (newdata) {
                    feedAdapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                            module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb, DimensionUtils.dpToPx(appContext, 4.0F), false, true, module.getLayout(), mainActivity.getFeedItemStyle(), columns + 1);
                    feedAdapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || append) {
                    final GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columns);
                    final int columnsFix = columns;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(final int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            int type = feedAdapter.getItemViewType(position);

                            switch (type) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return columnsFix;
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return columnsFix;
                                case -2:
                                    return columnsFix;
                            }
                            return 1;
                        }
                    });

                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    clearItemDecorations();
                    getSwipeOffset();
                    setupItemClickListeners();

                    if (fix) {
                        // List rows target the anchor item itself.
                        scrollToAnchor(0);
                    }
                }
                return;
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // Magazine layouts use 1, 2 or 3 columns per span for the plain, X2 and X3
                // variants, and FLAT picks the flat row layouts. Both row resources passed to the
                // adapter are the same layout.
                if (appContext.settings.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                final int columns;
                int layout, layoutThumb;
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columns = span * SPAN_2;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutThumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columns = span * SPAN_3;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layoutThumb = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        columns = span * 1;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutThumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns = span * SPAN_2;
                        layout = R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutThumb = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns = span * SPAN_3;
                        layout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        layoutThumb = R.layout.feeditem_list_item_classic_mg_card_x3_light;


                    } else {
                        columns = span * 1;
                        layout = R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutThumb = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }
                if (newdata) {
                    feedAdapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                            layout, layoutThumb, DimensionUtils.dpToPx(appContext, 4.0F), false, false, module.getLayout(), mainActivity.getFeedItemStyle(), columns + 1);
                    feedAdapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || append) {
                    final GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columns);
                    final int columnsFix = columns;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(final int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            int type = feedAdapter.getItemViewType(position);

                            switch (type) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return columnsFix;
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return columnsFix;
                                case -2:
                                    return columnsFix;
                            }
                            return 1;
                        }
                    });

                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    clearItemDecorations();
                    getSwipeOffset();
                    setupItemClickListeners();

                    if (fix) {
                        scrollToAnchor(1);
                    }
                }
                return;
            } else if (module.getLayout().equals("CARD_FLAT")) {
                // CARD_FLAT uses one column per span with the stroked flat row layouts.
                if (appContext.settings.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                final int columns = span * 1;
                if (newdata) {
                    feedAdapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DimensionUtils.dpToPx(appContext, 4.0F), false, false, module.getLayout(), mainActivity.getFeedItemStyle(), columns + 1);
                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || append) {
                    final GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columns);
                    final int columnsFix = columns;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(final int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            int type = feedAdapter.getItemViewType(position);

                            switch (type) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return columnsFix;
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return columnsFix;
                                case -2:
                                    return columnsFix;
                            }
                            return 1;
                        }
                    });

                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    clearItemDecorations();
                    getSwipeOffset();
                    setupItemClickListeners();

                    if (fix) {
                        scrollToAnchor(1);
                    }
                }
                return;
            }
        }

        // Fallback for a null module or any other layout string: one column per span and the nice
        // row layouts, with LIST passed as the layout name when there is no module.
        if (appContext.settings.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }
        final int columns = span * 1;
        if (newdata) {
            feedAdapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                    R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DimensionUtils.dpToPx(appContext, 4.0F), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getFeedItemStyle(), columns + 1);
            feedAdapter.setHasStableIds(false);
        }
        if (recyclerView.getLayoutManager() == null || append) {
            final GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columns);
            final int columnsFix = columns;
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(final int position) {
                    if (feedAdapter == null) {
                        return 1;
                    }
                    int type = feedAdapter.getItemViewType(position);

                    switch (type) {
                        case FeedItemAdapter.TYPE_HEADER:
                            return columnsFix;
                        case FeedItemAdapter.TYPE_PLACEHOLDER:
                            return columnsFix;
                        case -2:
                            return columnsFix;
                    }
                    return 1;
                }
            });

            if (listState != null) {
                mLayoutManager.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(mLayoutManager);
            setupScrollListener();

            clearItemDecorations();
            getSwipeOffset();
            setupItemClickListeners();

            if (fix) {
                scrollToAnchor(1);
            }
        }
    }

    /**
     * Removes decorations from index 0 until none remain, so a rebuilt layout never stacks them.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Targets the position span entries before the anchor item, so an anchor at index 10 with span
     * 3 goes to 7. The loop does not stop at the first match. The anchor is cleared in finally
     * even when it is missing or the scroll throws.
     */
    public final void scrollToAnchor(final int span) {
        try {
            if (scrollAnchorId != null && feedAdapter != null) {
                for (int i = 0; i < feedAdapter.getItemCount(); i++) {
                    FeedItem item = feedAdapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(scrollAnchorId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - span);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } finally {
            scrollAnchorId = null;
        }
    }

    // refreshes download and playback state of the visible rows, then reschedules itself
    public final void updateVisibleItems() {
        // For each visible row it copies the download state and percent from the tracker and
        // rebinds the row when they change. A missing download resets the state to -1 unless it is
        // already -1 or -2. A row is also rebound when its playing flag disagrees with
        // appContext.playingItemId, or when it is playing and its play state differs.
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            // With no layout manager the method returns before the reschedule at the end, so
            // polling stops until onResume posts it again.
            LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            for (int position = firstVisible; position <= lastVisible; position++) {
                FeedItem item = feedAdapter.getItem(position);
                // The header, placeholders and preview rows with negative ids are skipped.
                if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                    continue;
                }
                if (item.getEnclosureLink() != null && downloadTracker != null) {
                    Download download = downloadTracker.getDownload(item.getMediaUrl());
                    if (download != null) {
                        if (item.DownloadState != download.state
                                || item.PercentDownloaded != download.getPercentDownloaded()) {
                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();
                            // Passing the item as payload lets the adapter do a partial bind of
                            // the row instead of a full one.
                            feedAdapter.notifyItemChanged(position, item);
                            ErrorLogger.debug("mAdapter: " + position);
                        }
                    } else {
                        int downloadState = item.DownloadState;
                        if (downloadState != -2 && downloadState != -1) {
                            item.DownloadState = -1;
                            feedAdapter.notifyItemChanged(position, item);
                            ErrorLogger.debug("mAdapter: " + position);
                        }
                    }
                }
                if (!item.isPlaying && item.getFeedItemId().equals(appContext.playingItemId)
                        || item.isPlaying && !item.getFeedItemId().equals(appContext.playingItemId)) {
                    feedAdapter.notifyItemChanged(position, item);
                    ErrorLogger.debug("mAdapter: " + position);
                }
                if (item.isPlaying && item.getFeedItemId().equals(appContext.playingItemId) && item.playState != appContext.playState) {
                    feedAdapter.notifyItemChanged(position, item);
                    ErrorLogger.debug("mAdapter: " + position);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        // Reposted on the fragment view every second while a view exists. An exception inside the
        // loop is logged and does not stop the polling.
        if (getView() != null) {
            getView().postDelayed(visibleItemsUpdater, 1000);
        }
    }

    /**
     * Pairs with registerSyncReceiver in onResume.
     */
    public final void unregisterSyncReceiver() {
        getActivity().unregisterReceiver(syncReceiver);
    }

    /**
     * Asks for confirmation before deleting all rows, or only read rows when readonly is set. On
     * confirm, DeleteAllItemsTask queries the rows itself and shows the undo snackbar.
     */
    public void showDeleteDialog(boolean readonly) {
        try {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
            sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);

            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new DeleteAllItemsTask(null, true, readonly).execute();
                    sDialog.dismiss();
                }
            });

            sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });

            sweetAlertDialog.show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Asks for confirmation before UnsubscribeTask leaves this list's module.
     */
    public final void showUnsubscribeDialog() {
        try {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
            sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);

            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new UnsubscribeTask().execute();
                    sDialog.dismiss();
                }
            });

            sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });

            sweetAlertDialog.show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Ignores the header, placeholders and rows already marked deleted.
     */
    public void deleteItem(final int position) {
        FeedItem item = getItemAt(position);
        if (item == null) {
            return;
        }
        if (item.getIsDeleted()) {
            return;
        }

        // The in-memory deleted flag is set before the task starts, so a second request for the
        // same item returns at the check above.
        item.setIsDeleted(true);
        new DeleteItemTask(item, true).execute();
    }

    /**
     * Binds a new EndlessScrollListener to the current GridLayoutManager. When an existing
     * listener is replaced, pageSize is recomputed from the adapter the same way LoadTask does it.
     * If no layout manager exists, the previous listener is added again.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (this.scrollListener == null) {
                this.scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // End has been reached: load the next page
                        if (loadMoreTask == null ||
                                loadMoreTask.getStatus() == AsyncLoader.Status.PENDING
                                || loadMoreTask.getStatus() == AsyncLoader.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {

                    @Override
                    public void onLoadMore(int page) {
                        // End has been reached: load the next page
                        if (loadMoreTask == null ||
                                loadMoreTask.getStatus() == AsyncLoader.Status.PENDING
                                || loadMoreTask.getStatus() == AsyncLoader.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

                if (feedAdapter != null && feedAdapter.getItemCount() > 50L) {
                    pageSize = feedAdapter.getItemCount();
                } else {
                    pageSize = 50L;
                }
            }
        }

        // Old listeners are cleared first, so only the one listener set here stays attached.
        recyclerView.clearOnScrollListeners();
        // Adds the scroll listener to RecyclerView
        recyclerView.addOnScrollListener(this.scrollListener);

    }

    /**
     * A fresh receiver is created on each registration and given this fragment as its
     * ListActionListener.
     */
    public final void registerSyncReceiver() {
        syncReceiver = new SyncReceiver(this);
        IntentFilter intentFilter = new IntentFilter(appContext.syncAction);
        getActivity().registerReceiver(syncReceiver, intentFilter);
    }

    /**
     * Sync actions reload the list only while the fragment is visible.
     */
    @Override
    public void onSyncReceived(Intent intent) {
        try {
            if (isVisible()) {
                loadItems();
            }
        } catch (Exception exception) {
            ErrorLogger.log(exception);
        }
    }

    /**
     * Reads the suggestion text column from the cursor row that the suggestions adapter returns
     * for the position.
     */
    public final String getSuggestionText(final int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * Starts a LoadTask unless one is still running. A request made during a load is dropped
     * rather than queued.
     */
    public void loadItems() {
        try {
            if (loadTask == null || loadTask.getStatus() == AsyncLoader.Status.FINISHED) {
                this.loadTask = new LoadTask();
                this.loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Same guard for RefreshStatesTask: one runs at a time and extra requests are dropped.
     */
    public void syncItemStates() {
        try {
            if (refreshStatesTask == null || refreshStatesTask.getStatus() == AsyncLoader.Status.FINISHED) {
                this.refreshStatesTask = new RefreshStatesTask();
                this.refreshStatesTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Opens the playback speed dialog with this list's moduleId and module, and with this fragment
     * as its listener.
     */
    public final void showPlaybackSpeedDialog() {
        PlaybackSpeedDialog playbackSpeedDialog = PlaybackSpeedDialog.newInstance();
        playbackSpeedDialog.moduleId = moduleId;
        playbackSpeedDialog.module = module;
        playbackSpeedDialog.listener = this;
        playbackSpeedDialog.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        playbackSpeedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Scrolling up hides the footer and pauses playback, and scrolling down shows it and resumes
     * playback. Each acts only when the footer's visibility actually changes.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isFooterShown()) {
                mainActivity.hideFooter(null);
                appContext.mediaPlayer.pausePlayback();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isFooterShown()) {
                mainActivity.showFooter(null);
                appContext.mediaPlayer.resumePlayback();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
