/*
 * Robolectric tests that start MainActivity and check the rules the article list depends on: where
 * null placeholder rows go, how pages follow each other, how rows span the grid, how the played
 * and star toggles behave, bulk delete with undo, and preview parsing. A placeholder is a null
 * entry in the adapter's items and has view type -1. Helpers come from FeedItemTests by static
 * import.
 */
package app.feeditem;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.sales.deals.coupons.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.common.AsyncLoader;
import app.parser.feed.SampleServer;

import static app.feeditem.FeedItemTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the article list's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedItemRulesTest {
    @After
    public void tearDown() {
        // AsyncLoader.executor is static, so without this reset any change to it would carry into
        // the next test.
        AsyncLoader.executor = BACKGROUND;
    }

    /**
     * Sets the layout on module 2 and gives the fragment that module, then inserts placeholders in
     * place into count fresh articles and returns the indexes that became null.
     */
    private static List<Integer> nullsAfterPlaceholders(FeedItemFragment list, String layout, int count, boolean endAppend) {
        Module module = app().database.getModule(2L);
        module.setLayout(layout);
        list.module = module;
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new FeedItem());
        }
        list.insertPlaceholders(items, false, endAppend);
        List<Integer> nulls = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null) {
                nulls.add(i);
            }
        }
        return nulls;
    }

    @Test
    public void placeholdersOnFirstAndLaterPages() {
        FeedItemFragment list = list(start().get());
        // The first placeholder follows one row of articles: three for GRID, two for TILE, one for
        // LIST. After that, one follows every fifteen articles in the three-column layouts and
        // every ten in the others, so GRID with 40 gives 3, then 3 + 1 + 15 = 19, then 35.
        assertEquals(Arrays.asList(3, 19, 35), nullsAfterPlaceholders(list, "GRID", 40, false));
        assertEquals(Arrays.asList(2, 13, 24), nullsAfterPlaceholders(list, "TILE", 25, false));
        assertEquals(Arrays.asList(3, 19, 35), nullsAfterPlaceholders(list, "CARD_MAGAZINE_X3", 40, false));
        assertEquals(Arrays.asList(1, 12, 23), nullsAfterPlaceholders(list, "LIST", 25, false));
        // a later page goes on with the run of ten; a first page of 45 ends with four real rows
        List<FeedItem> shown = new ArrayList<>(Arrays.asList(new FeedItem[46]));
        for (int i = 1; i < 46; i++) {
            shown.set(i, new FeedItem());
        }
        // The layout is still LIST from the last call. The 45 articles get placeholders after 1,
        // 11, 21, 31 and 41 of them, which leaves four at the end; index 0 of shown stays null in
        // the header's slot.
        list.insertPlaceholders(shown.subList(1, 46), false, false);
        list.feedAdapter.setItems(shown);
        // The appended page first completes the run of ten: four trailing articles plus six new
        // ones put its first null at 6, then 17 and 28.
        assertEquals(Arrays.asList(6, 17, 28), nullsAfterPlaceholders(list, "LIST", 30, true));
    }

    @Test
    public void pageOffsetsFollowTheRowsLoaded() {
        // Pages hold 50 articles, as the 56 rows from 70 articles in FeedItemScreenTest show, so
        // 130 articles take the first page plus two more loaded by scrolling.
        addArticles(1, "Deal", 130);
        FeedItemFragment list = list(start().get());
        for (int pages = 0; pages < 2; pages++) {
            int count = list.feedAdapter.getItemCount();
            // Scrolls 3000 px at a time until the row count changes, which happens when the next
            // page has been added.
            while (list.feedAdapter.getItemCount() == count) {
                list.recyclerView.scrollBy(0, 3000);
                idle();
            }
            if (pages == 0) {
                list.loadItems(); // a reload keeps every row shown; the next page goes on from there
                idle();
            }
        }
        List<String> titles = titles(list);
        assertEquals(130, titles.size());
        for (int i = 0; i < 130; i++) {
            // Newest first, so index 0 is Deal 129; a page loaded from a wrong offset would show
            // up here as a repeat or a gap.
            assertEquals("Deal " + (129 - i), titles.get(i));
        }
    }

    @Test
    public void headerAndPlaceholdersSpanTheRow() {
        addArticles(2, "Coupon", 12);
        MainActivity activity = start().get();
        openNavigation(activity, 2);
        FeedItemFragment list = list(activity);
        String[] layouts = {"LIST", "GRID", "TILE", "CARD_MAGAZINE_X2"};
        int[] columns = {1, 3, 2, 2};
        for (int i = 0; i < layouts.length; i++) {
            list.onLayoutChanged(layouts[i]);
            idle();
            // Index of the first null after the header's slot, shifted back by one to an adapter
            // position. For example, in GRID the null comes after three articles, so p = 4.
            int p = list.feedAdapter.getItems().subList(1, list.feedAdapter.getItemCount()).indexOf(null) + 1;
            // the header and the placeholder each fill a row; the articles after it share one
            int[] tops = new int[p + columns[i] + 1];
            // Collects the top edge of every position from the header up to one full row after the
            // placeholder.
            for (int position = 0; position < tops.length; position++) {
                tops[position] = row(list, position).getTop();
            }
            // Strictly increasing tops show that the header, the row before the placeholder, the
            // placeholder and the row after it each sit on their own line.
            assertTrue(tops[0] < tops[p - 1] && tops[p - 1] < tops[p] && tops[p] < tops[p + 1]);
            // The first and last articles after the placeholder share a top, so that row is full;
            // in GRID these are positions 5 and 7.
            assertEquals(tops[p + 1], tops[p + columns[i]]);
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void wideScreensDoubleTheColumns() {
        addArticles(2, "Coupon", 12);
        MainActivity activity = start().get();
        openNavigation(activity, 2);
        FeedItemFragment list = list(activity);
        // At 800dp wide module 2 gets two columns: the header sits at 0, two articles fill the
        // first row, and the placeholder takes position 3.
        assertEquals(2, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(-1, list.feedAdapter.getItemViewType(3));
    }

    /**
     * Stores one article with an enclosure in the feed with id 3. A timed episode gets pubDate 2
     * and an untimed one pubDate 1, so the timed episode is listed first.
     */
    private static void addEpisode(String guid, Integer duration) {
        Feed feed = new Feed();
        feed.setFeedId(3L);
        FeedItem item = new FeedItem();
        item.setGuid(guid);
        item.setTitle(guid);
        item.setEnclosureLink("https://feeds.example.invalid/media/" + guid + ".mp3");
        item.setEnclosureDuration(duration);
        item.setPubDate(duration == null ? 1 : 2);
        feed.setFeedItems(Arrays.asList(item));
        app().database.addNewItems(feed);
    }

    @Test
    public void playedAndStarTogglesFollowTheirRules() {
        addEpisode("timed", 300);
        addEpisode("untimed", null);
        FeedItemFragment list = list(start().get());
        // The header is at 0 and a placeholder at 2, so the two episodes are at positions 1 and 3.
        FeedItem timed = list.feedAdapter.getItem(1);
        FeedItem untimed = list.feedAdapter.getItem(3);
        // played (context menu): to the end, read; once more: from the start, unread
        row(list, 1).showContextMenu();
        // Context-menu item 2 marks the episode played; the stored position is then read back
        // through module 3.
        shadowOf(alert()).clickOnItem(2);
        idle();
        assertEquals(Integer.valueOf(300), app().database.getModuleItems(3L, 1, 0).get(0).getEnclosureCurrentPosition());
        assertTrue(timed.getIsRead());
        list.togglePlayed(1);
        idle();
        assertEquals(Integer.valueOf(0), timed.getEnclosureCurrentPosition());
        assertFalse(timed.getIsRead());
        // without a duration 1 marks it played, and the next toggle clears it
        list.togglePlayed(3);
        idle();
        assertEquals(Integer.valueOf(1), untimed.getEnclosureCurrentPosition());
        assertTrue(untimed.getIsRead());
        list.togglePlayed(3);
        idle();
        assertEquals(Integer.valueOf(0), untimed.getEnclosureCurrentPosition());
        assertFalse(untimed.getIsRead());

        // starring keeps the read state unless the unread-on-star setting is on
        list.toggleRead(1);
        list.toggleStar(1);
        idle();
        assertTrue(timed.getIsStar() && timed.getIsRead());
        // Committed synchronously so that the toggles below see the setting.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("UnreadOnStar", true).commit();
        // The first toggle unstars the article; the second stars it again with the setting on,
        // which clears the stored read flag.
        list.toggleStar(1);
        list.toggleStar(1);
        idle();
        assertTrue(timed.getIsStar());
        assertFalse(app().database.getModuleItems(3L, 1, 0).get(0).getIsRead());
    }

    @Test
    public void deleteAllSkipsStarredUnreadAndUndeletableThenUndoRestoresThose() {
        // Module 1 gets three articles and module 4 two, and all are then marked read, so only the
        // starred, the unread and the undeletable ones should survive.
        addArticles(1, "Deal", 3);
        addArticles(4, "Store", 2);
        for (FeedItem item : app().database.getAllItems(10, 0)) {
            app().database.setRead(item, true);
        }
        List<FeedItem> deals = app().database.getModuleItems(1L, 10, 0);
        app().database.setStarred(deals.get(0).getFeedItemId(), true);
        app().database.setRead(deals.get(1), false);
        MainActivity activity = start().get();
        FeedItemFragment list = list(activity);
        list.new DeleteAllItemsTask(null, true, true).execute();
        idle();
        // Deal 2 starred, Deal 1 unread, Store's feed may not be deleted
        assertEquals(Arrays.asList("Store 1", "Store 0", "Deal 2", "Deal 1"), titles(list));
        // Undo on the snackbar in the main coordinator layout brings the deleted article back,
        // five in all.
        click(activity.findViewById(R.id.main_coordinator_layout), "Undo");
        assertEquals(5, titles(list).size());
        // one article, then its undo
        int position = titles(list).indexOf("Deal 1") + 2; // after the header and a placeholder
        list.deleteItem(position);
        idle();
        assertFalse(titles(list).contains("Deal 1"));
        // The single delete reaches the database, not only the adapter.
        assertEquals(4, app().database.getAllItems(10, 0).size());
        click(activity.findViewById(R.id.main_coordinator_layout), "Undo");
        // The restore from Undo is checked only after 600 ms of idle time.
        idleFor(600);
        assertEquals(5, titles(list).size());
    }

    /**
     * Opens a Preview-mode FeedItemFragment in the main content frame for a path on the sample
     * server, and returns its titles.
     */
    private static List<String> preview(MainActivity activity, String path) {
        Bundle args = new Bundle();
        args.putString("DisplayType", "Preview");
        args.putString("PreviewLink", "https://feeds.example.invalid" + path);
        args.putString("PreviewTitle", "Preview of " + path);
        FeedItemFragment fragment = new FeedItemFragment();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment).commit();
        idle();
        return titles(fragment);
    }

    @Test
    public void previewTriesRssThenAtomThenRdf() throws Exception {
        // The sample server is stopped in finally, so a failing assertion does not leave it
        // running for the next test.
        HttpServer server = SampleServer.start();
        try {
            addArticles(1L, "Deal", 3);
            for (FeedItem stored : app().database.getAllItems(10, 0)) {
                // Stored articles are starred so that a preview row matched to one of them would
                // show a star after the resume.
                app().database.setStarred(stored.getFeedItemId(), true);
            }
            ActivityController<MainActivity> controller = start();
            MainActivity activity = controller.get();
            // The RSS sample's first item heads the preview, and the activity title comes from
            // PreviewTitle.
            assertEquals("Ultrabook laptops 30% off", preview(activity, "/deals.rss").get(0));
            assertEquals("Preview of /deals.rss", activity.getTitle().toString());
            controller.pause().resume(); // refreshes the rows' stored states: none is a preview row's
            idle();
            for (FeedItem shown : ((FeedItemFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)).feedAdapter.getItems()) {
                assertFalse(shown != null && shown.getIsStar());
            }
            assertFalse(preview(activity, "/coupons.atom").isEmpty());
            assertFalse(preview(activity, "/stores.rdf").isEmpty());
            // An HTML page gives no articles, since it parses as none of the three feed formats.
            assertTrue(preview(activity, "/page.html").isEmpty());
        } finally {
            SampleServer.stop(server);
        }
    }
}
