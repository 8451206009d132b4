/*
 * Robolectric tests that start MainActivity and work the article list the way a user would,
 * through navigation, menu items, dialogs, long presses, swipes, snackbars and configuration
 * changes. They assert on the adapter, on the views and on the stored articles. Most tests add
 * articles first and then start the activity, so the first load sees them. Row positions count the
 * header at 0 and the null placeholder rows, so an article's position differs from its index among
 * the titles.
 */
package app.feeditem;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.google.android.material.tabs.TabLayout;
import com.sales.deals.coupons.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.core.Constants.DisplayType;
import app.core.common.AsyncLoader;
import app.parser.feed.SampleServer;

import static app.feeditem.FeedItemTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The article list's jobs, driven from the app's start (MainActivity) through its views and menus. */
@RunWith(RobolectricTestRunner.class)
public class FeedItemScreenTest {
    @After
    public void tearDown() {
        // AsyncLoader.executor is static, so it is put back after every test.
        AsyncLoader.executor = BACKGROUND;
    }

    @Test
    public void startListsAllArticlesWithHeaderAndAdRows() {
        addArticles(1, "Deal", 15);
        addArticles(2, "Coupon", 15);
        FeedItemFragment list = list(start().get());
        // The app opens on the All list.
        assertEquals(DisplayType.All, list.displayType);
        // the header, 30 articles, nulls after 1, 11 and 21 of them
        assertEquals(34, list.feedAdapter.getItemCount());
        // View type 0 is the header and -1 is a placeholder.
        assertEquals(0, list.feedAdapter.getItemViewType(0));
        for (int position : new int[]{2, 13, 24}) {
            assertEquals(-1, list.feedAdapter.getItemViewType(position));
        }
        // The placeholder row renders as an advertisement.
        assertNotNull(find(row(list, 2), "Advertisement"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        addArticles(1, "Deal", 70);
        FeedItemFragment list = list(start().get());
        // The first page holds 50 of the 70 articles: the header, 50 articles and placeholders
        // after 1, 11, 21, 31 and 41 of them make 56 rows.
        assertEquals(56, list.feedAdapter.getItemCount());
        // Stops once a page arrives or the list cannot scroll any further, so the assertion below
        // fails rather than the loop running on.
        while (list.feedAdapter.getItemCount() == 56 && list.recyclerView.canScrollVertically(1)) {
            list.recyclerView.scrollBy(0, 2000);
            idle();
        }
        // The last 20 articles first complete the trailing run of nine, then get placeholders
        // after that one and after ten more, so 56 + 20 + 2 = 78.
        assertEquals(78, list.feedAdapter.getItemCount());
        assertEquals("Deal 0", title(list, 77));
        // A page of 20, fewer than 50, marks the end of the list.
        assertTrue(list.endOfList);
    }

    @Test
    public void navigationOpensEachModuleType() {
        addArticles(1, "Deal", 3);
        addArticles(2, "Coupon", 2);
        MainActivity activity = start().get();
        // Navigation entry 2 opens module 2 on its own, titled Coupon Codes.
        openNavigation(activity, 2);
        assertEquals(DisplayType.Module, list(activity).displayType);
        assertEquals(Arrays.asList("Coupon 1", "Coupon 0"), titles(list(activity)));
        assertEquals("Coupon Codes", activity.getTitle().toString());

        openNavigation(activity, 5);
        // Entry 5 is a feed group: a FeedGroupFragment showing all five articles, with one tab per
        // member.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") instanceof FeedGroupFragment);
        assertEquals(DisplayType.FeedGroup, list(activity).displayType);
        assertEquals(5, titles(list(activity)).size());
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // The tab strip's first child holds one view per tab, so there are three tabs.
        assertEquals(3, ((ViewGroup) tabs.getChildAt(0)).getChildCount());
        tabs.getTabAt(2).select();
        idle();
        assertEquals(Arrays.asList("Coupon 1", "Coupon 0"), titles(list(activity)));

        openNavigation(activity, 3);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") instanceof ModuleHostFragment);
        // Entry 3 is a media module inside a ModuleHostFragment whose second tab is Downloads.
        assertEquals(DisplayType.Media, list(activity).displayType);
        assertEquals("Downloads", ((TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(1)).getText().toString());

        // Added before entry 6 is opened, so the FeedQuery list's first load includes it; of the
        // six articles only this one matches the module's query.
        addArticles(1, "Free shipping on", 1);
        openNavigation(activity, 6);
        assertEquals(DisplayType.FeedQuery, list(activity).displayType);
        assertEquals(Arrays.asList("Free shipping on 0"), titles(list(activity)));
        // A FeedQuery list has no tabs, so the tab frame is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());
    }

    @Test
    public void layoutChooserAppliesEveryLayoutInDarkAndLight() {
        addArticles(2, "Coupon", 4);
        String[] layouts = app().getResources().getStringArray(R.array.feeditem_layout_values);
        // The expected row layout for each chooser entry, in the order of feeditem_layout_values;
        // columns holds the span count each entry should give.
        String[] rows = {"rich", "rich_ex", "grid_item_classic_simple", "grid_item_classic_simple_compact",
                "tile_item_classic_simple", "mg_card_light", "mg_card_light", "mg_card_x3_light", "mg_card_flat_light",
                "mg_card_flat_light", "mg_card_flat_x3_light", "nice_flat_stroke", "nice"};
        int[] columns = {1, 1, 3, 3, 2, 1, 2, 3, 1, 2, 3, 1, 1};
        for (boolean dark : new boolean[]{false, true}) {
            // Each theme gets a freshly started activity after its setting has been committed.
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("DarkTheme", dark).commit();
            MainActivity activity = start().get();
            openNavigation(activity, 2);
            for (int i = 0; i < layouts.length; i++) {
                shadowOf(activity).clickMenuItem(R.id.menu_layout);
                idle();
                shadowOf(alert()).clickOnItem(i);
                idle();
                FeedItemFragment list = list(activity);
                // Names containing _item_ get only the feeditem_ prefix and the others get the
                // classic list prefix, so grid_item_classic_simple becomes
                // feeditem_grid_item_classic_simple and rich becomes
                // feeditem_list_item_classic_rich.
                String row = (rows[i].contains("_item_") ? "feeditem_" : "feeditem_list_item_classic_") + rows[i];
                assertEquals(layouts[i], app().database.getModule(2L).getLayout());
                // An article row's view type is its layout resource id, so the entry name
                // identifies the layout.
                assertEquals(row, app().getResources().getResourceEntryName(list.feedAdapter.getItemViewType(1)));
                assertEquals(row, columns[i], ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
                // TILE rows are left out of the title color check.
                if (!"TILE".equals(layouts[i])) {
                    int color = activity.getColor(dark ? R.color.feeditem_title_dark : R.color.feeditem_title_light);
                    assertEquals(row, color, ((TextView) row(list, 1).findViewById(R.id.feeditem_title)).getCurrentTextColor());
                }
            }
        }
    }

    @Test
    public void tapOpensTheArticle() {
        addArticles(1, "Deal", 2);
        MainActivity activity = start().get();
        // Position 1 is the newest article, and a tap on it starts an ACTION_VIEW intent for its
        // link.
        row(list(activity), 1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://deals.example.invalid/1/1"), intent.getData());
    }

    @Test
    public void longPressShowsTheItemMenuWhoseStarToggles() {
        addArticles(2, "Coupon", 2);
        MainActivity activity = start().get();
        openNavigation(activity, 2);
        FeedItemFragment list = list(activity);
        row(list, 1).performLongClick();
        // The long press opens a dialog menu whose Star / unstar entry stores the star and shows
        // the row's star icon.
        click(latestDialog(), "Star / unstar");
        assertTrue(app().database.getModuleItems(2L, 1, 0).get(0).getIsStar());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.feeditem_star).getVisibility());
    }

    @Test
    public void deleteShowsASnackbarWhoseUndoRestores() {
        addArticles(1, "Deal", 3);
        MainActivity activity = start().get();
        FeedItemFragment list = list(activity);
        row(list, 1).showContextMenu();
        // Context-menu item 4 deletes the newest article, Deal 2.
        shadowOf(alert()).clickOnItem(4);
        idle();
        assertEquals(Arrays.asList("Deal 1", "Deal 0"), titles(list));
        View main = activity.findViewById(R.id.main_coordinator_layout);
        // The snackbar gives the number of articles deleted.
        assertNotNull(find(main, "1 deleted"));
        click(main, "Undo");
        idleFor(600);
        assertEquals(Arrays.asList("Deal 2", "Deal 1", "Deal 0"), titles(list));
    }

    @Test
    public void deleteAllReadAndDeleteAllConfirmThenOfferUndo() {
        addArticles(1, "Deal", 3);
        // Marks the newest article, Deal 2, read, so delete-all-read removes only that one.
        app().database.setRead(app().database.getAllItems(1, 0).get(0), true);
        MainActivity activity = start().get();
        FeedItemFragment list = list(activity);
        View main = activity.findViewById(R.id.main_coordinator_layout);
        shadowOf(activity).clickMenuItem(R.id.menu_deleteallread);
        click(latestDialog(), "YES");
        assertEquals(Arrays.asList("Deal 1", "Deal 0"), titles(list));
        click(main, "Undo");
        assertEquals(3, titles(list).size());
        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        click(latestDialog(), "YES");
        // Delete all removes every article, and the empty view takes the list's place.
        assertNotNull(find(main, "3 deleted"));
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
    }

    @Test
    public void markAllReadConfirmsThenMarksTheModuleOrTheAllList() {
        addArticles(1, "Deal", 3);
        addArticles(2, "Coupon", 1);
        MainActivity activity = start().get();
        // On module 1, mark-all-read touches only that module's articles: the Deal articles become
        // read and the Coupon article does not.
        openNavigation(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        for (FeedItem item : app().database.getAllItems(10, 0)) {
            assertEquals(item.getTitle(), item.getTitle().startsWith("Deal"), item.getIsRead());
        }

        openNavigation(activity, 0);
        // The unread title color is kept so it can be compared after marking.
        int unread = ((TextView) row(list(activity), 1).findViewById(R.id.feeditem_title)).getCurrentTextColor();
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        // The negative button cancels, and nothing is marked.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(app().database.getAllItems(1, 0).get(0).getIsRead());
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app().database.getAllItems(10, 0).stream().allMatch(FeedItem::getIsRead));
        // Rows are bound again after marking, so the read color differs from the unread one.
        assertNotEquals(unread, ((TextView) row(list(activity), 1).findViewById(R.id.feeditem_title)).getCurrentTextColor());
    }

    @Test
    public void hideReadThenShowRead() {
        addArticles(1, "Deal", 3);
        // Deal 2 is read, so hide-read leaves the other two and show-read brings all three back.
        app().database.setRead(app().database.getAllItems(1, 0).get(0), true);
        MainActivity activity = start().get();
        shadowOf(activity).clickMenuItem(R.id.menu_hide_read);
        idle();
        assertEquals(Arrays.asList("Deal 1", "Deal 0"), titles(list(activity)));
        shadowOf(activity).clickMenuItem(R.id.menu_show_read);
        idle();
        assertEquals(3, titles(list(activity)).size());
    }

    @Test
    public void sortDialogOrdersTheList() {
        addArticles(1, "Deal", 3);
        MainActivity activity = start().get();
        shadowOf(activity).clickMenuItem(R.id.menu_sortby);
        // Sort option 1 puts the oldest first, the reverse of the default newest-first order.
        shadowOf(alert()).clickOnItem(1);
        idle();
        assertEquals(Arrays.asList("Deal 0", "Deal 1", "Deal 2"), titles(list(activity)));
    }

    @Test
    public void unsubscribeConfirmsThenGoesBack() {
        addArticles(2, "Coupon", 1);
        MainActivity activity = start().get();
        openNavigation(activity, 2);
        shadowOf(activity).clickMenuItem(R.id.menu_unsubscribe);
        // After unsubscribing, module 2 is gone from the database and the screen falls back to the
        // All list.
        click(latestDialog(), "YES");
        idle();
        assertTrue(app().database.getModules().stream().noneMatch(m -> m.getModuleId() == 2L));
        assertEquals(DisplayType.All, list(activity).displayType);
    }

    @Test
    public void searchSubmitListsMatchesAndASuggestionSubmitsAgain() throws Exception {
        addArticles(1, "Deal", 3);
        addArticles(2, "Coupon", 3);
        MainActivity activity = start().get();
        list(activity).searchMenuItem.expandActionView();
        // Submitting the query replaces the list with a Search list that holds only the matching
        // article.
        list(activity).searchView.setQuery("Coupon 1", true);
        idle();
        FeedItemFragment search = list(activity);
        assertEquals(DisplayType.Search, search.displayType);
        assertEquals(Arrays.asList("Coupon 1"), titles(search));

        // stored off the main thread
        Uri uri = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // Polls up to 500 times at 20 ms, about 10 s in all, until the recent query shows up in
        // the suggestion provider.
        Cursor recent = activity.getContentResolver().query(uri, null, " ?", new String[]{""}, null);
        for (int i = 0; i < 500 && recent.getCount() == 0; i++) {
            Thread.sleep(20);
            recent = activity.getContentResolver().query(uri, null, " ?", new String[]{""}, null);
        }
        // A suggestions adapter over that cursor lets the click below pick row 0, the stored
        // query.
        search.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, recent,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        AutoCompleteTextView text = search.searchView.findViewById(
                activity.getResources().getIdentifier("search_src_text", "id", "android"));
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        // Picking a suggestion submits again, which opens a new Search fragment with the same
        // term.
        assertTrue(list(activity) != search);
        assertEquals("Coupon 1", list(activity).searchTerm);
    }

    @Test
    public void pullToRefreshSyncsAndTheSyncBroadcastReloads() throws Exception {
        HttpServer server = SampleServer.start();
        try {
            MainActivity activity = start().get();
            View swipe = activity.findViewById(R.id.swipe_container);
            // A synthetic drag 200 px downward sent to the swipe container, so its pull can start.
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 200, 0));
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300, 0));
            idle();
            // The refresh announces the sync with a toast, and the articles it fetches from the
            // sample server appear in the list afterwards.
            assertEquals(activity.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
            assertTrue(titles(list(activity)).contains("Ultrabook laptops 30% off"));
        } finally {
            SampleServer.stop(server);
        }
    }

    @Test
    public void statesAreReadAgainOnResume() {
        addArticles(1, "Deal", 2);
        ActivityController<MainActivity> controller = start();
        FeedItemFragment list = list(controller.get());
        controller.pause().stop();
        // Starred while the activity is stopped, so only the reading of states on resume can make
        // it show.
        app().database.setStarred(list.feedAdapter.getItem(1).getFeedItemId(), true);
        controller.restart().resume();
        idle();
        assertTrue(list.feedAdapter.getItem(1).getIsStar());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.feeditem_star).getVisibility());
    }

    @Test
    public void rotationKeepsTheFirstArticleShown() {
        addArticles(1, "Deal", 40);
        ActivityController<MainActivity> controller = start();
        FeedItemFragment list = list(controller.get());
        list.recyclerView.scrollToPosition(20);
        idle();
        String anchor = title(list, 20);
        // The fragment held from before the change is the one checked afterwards.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(app().getResources().getConfiguration()));
        idle();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, list.orientation);
        // The article at position 20 before the rotation is the first visible one after it.
        assertEquals(anchor, title(list, ((GridLayoutManager) list.recyclerView.getLayoutManager()).findFirstVisibleItemPosition()));
    }

    @Test
    public void goToChannelOpensTheArticlesModule() {
        addArticles(2, "Coupon", 1);
        MainActivity activity = start().get();
        openNavigation(activity, 5);
        row(list(activity), 1).performLongClick();
        // From feed group entry 5, Go to channel opens the article's own module, module 2.
        click(latestDialog(), "Go to channel");
        idle();
        assertEquals(DisplayType.Module, list(activity).displayType);
        assertEquals(Long.valueOf(2), list(activity).moduleId);
    }
}
