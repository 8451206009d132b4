/*
 * Shared static helpers for the article-list tests. They store articles in the app database, start
 * MainActivity with background loading run inline, drive the paused main looper, and read back
 * what the list fragment's adapter and RecyclerView show. start must run before the list helpers,
 * because it replaces AsyncLoader.executor and test classes restore BACKGROUND in teardown. Text
 * lookups walk the view tree depth-first and compare case-insensitively.
 */
package app.feeditem;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.sales.deals.coupons.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import app.core.common.AsyncLoader;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The article list as the app starts it, and the articles it shows. */
final class FeedItemTests {
    /**
     * One hour in milliseconds, used to space publication dates.
     */
    static final long HOUR = 3600000L;
    /**
     * Captured when the class loads, before start replaces AsyncLoader.executor, so teardown can
     * put the original back.
     */
    static final Executor BACKGROUND = AsyncLoader.executor;

    static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /** Stores count articles "prefix i" in the feed, an hour apart, the last newest. */
    static void addArticles(long feedId, String prefix, int count) {
        Feed feed = new Feed();
        feed.setFeedId(feedId);
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FeedItem item = new FeedItem();
            // The guid has no space between prefix and index, but the title does, for example guid
            // "Deal2" and title "Deal 2".
            item.setGuid(prefix + i);
            item.setTitle(prefix + " " + i);
            item.setLink("https://deals.example.invalid/" + feedId + "/" + i);
            // The date is a fixed base plus (feedId * 1000 + i) hours, so each feed gets its own
            // 1000-hour band and higher indexes are newer; feed 1 index 2 is 1002 hours after the
            // base, and feed 2 index 0 is 2000 hours after it.
            item.setPubDate(1714550400000L + (feedId * 1000 + i) * HOUR);
            items.add(item);
        }
        feed.setFeedItems(items);
        app().database.addNewItems(feed);
    }

    static ActivityController<MainActivity> start() {
        // Loader work now runs on the calling thread, so data loads finish during setup; this
        // stays in effect until a test restores BACKGROUND.
        AsyncLoader.executor = Runnable::run;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the main-thread work posted during setup, so the first list render is done before
        // the controller is returned.
        idle();
        return controller;
    }

    static void idle() {
        // Runs every task that is due now on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        // Moves the looper clock forward, which also runs delayed posts such as timed row
        // refreshes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens navigation entry position: 0 all articles, then the modules. */
    static void openNavigation(MainActivity activity, int position) {
        shadowOf(activity).clickMenuItem(R.id.main_menu_navigation);
        ListView navigation = activity.findViewById(R.id.main_navigation);
        // Only attached children are reachable through getChildAt, so position must be on screen;
        // the same value is passed as both position and id.
        navigation.performItemClick(navigation.getChildAt(position), position, position);
        idle();
    }

    static FeedItemFragment list(MainActivity activity) {
        return activity.feedItemFragment;
    }

    static View row(FeedItemFragment list, int position) {
        // Maps each attached child back to its adapter position, so a row that is scrolled off
        // fails the test instead of returning null.
        for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
            View row = list.recyclerView.getChildAt(i);
            if (list.recyclerView.getChildAdapterPosition(row) == position) {
                return row;
            }
        }
        throw new AssertionError("row " + position + " not shown");
    }

    static String title(FeedItemFragment list, int position) {
        FeedItem item = list.feedAdapter.getItem(position);
        // getItem can return null for positions without an article, and the title is then null.
        return item == null ? null : item.getTitle();
    }

    /** Article titles of the list, without header and placeholders. */
    static List<String> titles(FeedItemFragment list) {
        List<String> titles = new ArrayList<>();
        // A null item list gives an empty result rather than an exception.
        if (list.feedAdapter.getItems() != null) {
            for (FeedItem item : list.feedAdapter.getItems()) {
                if (item != null) {
                    titles.add(item.getTitle());
                }
            }
        }
        return titles;
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static View latestDialog() {
        // Uses the decor view so that the dialog's whole layout can be searched by text.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no '" + text + "'", view);
        view.performClick();
        // Idles after the click so work posted by the click handler runs before the caller checks
        // anything.
        idle();
    }

    static View find(View root, String text) {
        // Pre-order search: the root is tested before its children and the first match wins.
        // Buttons are TextViews, so their labels match as well.
        if (root instanceof TextView && ((TextView) root).getText().toString().equalsIgnoreCase(text)) {
            return root;
        }
        // A view that is not a ViewGroup skips the loop and yields null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
