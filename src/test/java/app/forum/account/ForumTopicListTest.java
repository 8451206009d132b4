/*
 * Opens "Deals and Coupons" from the browse section and tests its ForumTopicFragment. It checks
 * the first page's order (announcement, stickies, then topics), paging by scrolling until the
 * footer goes, and selecting a topic. It also checks how a row shows counts, separators, icons,
 * dates and read state, plus the long-press menu actions and posting a new topic. The remaining
 * tests cover refresh by menu and by pull, and scroll-driven hiding of the button and toolbar. The
 * server data is the default set with one extra forum subscription for alice. Helpers sum up a
 * row's view visibilities as a V/- string and send synthetic touch drags.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.sales.deals.coupons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import app.core.data.forum.ForumItem;
import app.core.util.DateUtils;

/** A forum's topic list opened from the browse section, its rows, menus and gestures. */
@RunWith(RobolectricTestRunner.class)
public class ForumTopicListTest extends ForumListTestBase {

    /** alice subscribes to the subforum Introductions too. */
    @Override
    Path forumData() throws IOException {
        // A text replace in a temp copy adds 11 to alice's subscribed forum ids.
        return forumData("\"subscribedForums\": [\"3\"]", "\"subscribedForums\": [\"3\", \"11\"]");
    }

    ForumTopicFragment openDeals() {
        openSection(0);
        click(list(child("ForumBrowseFragment")), "Deals and Coupons");
        return (ForumTopicFragment) child("ForumTopicFragment");
    }

    /** "V" or "-" for each view: shown or not. */
    static String shown(View row, int... ids) {
        // For example, an announcement row checked against {ann, sticky, close, subscribe} gives
        // "V---".
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            out.append(row.findViewById(id).getVisibility() == View.VISIBLE ? "V" : "-");
        }
        return out.toString();
    }

    static int titleColor(View row) {
        return ((TextView) row.findViewById(R.id.topictitle)).getCurrentTextColor();
    }

    /**
     * Given in this order, shown(row, BREAKERS) reads left to right as the separators after likes,
     * replies and views.
     */
    static final int[] BREAKERS = {R.id.breaker3, R.id.breaker, R.id.breaker2}; // after likes, replies, views

    @Test
    public void firstPageHasAnnouncementsThenStickiesAndPagingEndsWithTheFooter() {
        ForumTopicFragment f = openDeals();
        assertEquals("[Welcome to the deals forum, Read before posting: deal rules, Expired codes list, Snow boots deal at PriceLess]",
                titles(f.listView).subList(0, 4).toString());
        assertEquals(23, f.adapter.getCount()); // 20 topics, 2 live stickies (a deleted one skipped), 1 announcement
        // The footer means more pages remain.
        assertEquals(1, f.listView.getFooterViewsCount());
        scrollToEnd(f.listView);
        // Reaching the end loads page 1 and adds 20 topics: 23 becomes 43.
        assertEquals(43, f.adapter.getCount());
        scrollToEnd(f.listView);
        // Page 2 adds only 5 topics, fewer than 20, so the footer is removed as the list is
        // complete.
        assertEquals(48, f.adapter.getCount());
        assertEquals(0, f.listView.getFooterViewsCount());
        scrollToEnd(f.listView);
        // With no footer, another scroll to the end does not move page past 2.
        assertEquals(2, f.page);
    }

    @Test
    public void selectingATopicOpensItsAddress() {
        click(openDeals().listView, "Snow boots deal at PriceLess");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(site + "/showthread.php?144-snow-boots-deal-at-priceless", view.getDataString());
        assertEquals("144", app.appState.item.topicId);
    }

    @Test
    public void rowsShowCountsBreakersIconsDatesAndUnreadColours() {
        signIn();
        ForumTopicFragment f = openDeals();
        int[] icons = {R.id.topic_ann, R.id.topic_sticky, R.id.close, R.id.subscribe_icon};
        // Adapter indices have no header offset, unlike list positions: 0 is the announcement and
        // 1 a sticky.
        View announcement = f.adapter.getView(0, null, f.listView);
        assertEquals("V---", shown(announcement, icons));
        assertEquals("-V--", shown(f.adapter.getView(1, null, f.listView), icons));
        // signIn() made alice the reader, and she has read the announcement, so its title takes
        // the footer colour.
        assertEquals(main.getColor(R.color.theme_light_footer), titleColor(announcement)); // read by alice: dimmed

        // Index 3 is "Snow boots", the first ordinary topic after the announcement and two
        // stickies.
        View closed = f.adapter.getView(3, null, f.listView);
        assertEquals("--V-", shown(closed, icons));
        assertEquals(main.getColor(R.color.theme_light_title), titleColor(closed));
        // Joined in the order author, replies, views, likes.
        assertEquals("bob 1 137 4", text(closed, R.id.topicauthor) + " " + text(closed, R.id.reply_num) + " "
                + text(closed, R.id.view_num) + " " + text(closed, R.id.like_num));
        // Likes, replies and views are all present, so all three separators show.
        assertEquals("VVV", shown(closed, BREAKERS));
        assertEquals(DateUtils.formatDate(main, f.adapter.getItem(3).createdDate, TimeZone.getDefault()), text(closed, R.id.topictime));

        View deleted = f.adapter.getView(4, null, f.listView); // likes, no replies, views, time
        assertTrue((((TextView) deleted.findViewById(R.id.topictitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The separator after replies is hidden because the replies count is hidden. The other two
        // show because a value follows each.
        assertEquals("V-V", shown(deleted, BREAKERS));
    }

    /**
     * updatedDate is now, so the row shows a time of day rather than a date.
     */
    ForumItem topic(String alt, String fallback, int replies, int views) {
        ForumItem item = new ForumItem();
        item.type = ForumItem.ItemType.Topic;
        item.authorAlt = alt;
        item.authorFallback = fallback;
        item.replyCount = replies;
        item.viewCount = views;
        item.updatedDate = new Date();
        return item;
    }

    @Test
    public void authorFallbackBreakerRulesTodayAndTheDarkTheme() {
        // commit() saves the setting before the list is opened, so rows use dark colours and the
        // dark default avatar.
        app.settings.preferences.edit().putBoolean("DarkTheme", true).commit();
        ForumTopicFragment f = openDeals();
        // Replaces the server's rows with hand-built ones, so adapter indices 0 to 2 are the three
        // topics below.
        f.adapter.clear();
        f.adapter.add(topic("Al", "carol", 2, 0));
        f.adapter.add(topic(null, "carol", 0, 0));
        f.adapter.add(topic(null, null, 0, 5));
        View replies = f.adapter.getView(0, null, f.listView);
        // authorAlt is shown even when authorFallback is set.
        assertEquals("Al", text(replies, R.id.topicauthor));
        // With 2 replies and 0 views, only the separator after replies shows, between replies and
        // time.
        assertEquals("--V", shown(replies, BREAKERS)); // replies | time
        assertEquals(DateUtils.formatTime(main, new Date(), TimeZone.getDefault()), text(replies, R.id.topictime));
        assertEquals(main.getColor(R.color.theme_dark_title), titleColor(replies));
        assertEquals(R.drawable.default_avatar_dark, shadowOf(((ImageView) replies.findViewById(R.id.usericon)).getDrawable()).getCreatedFromResId());

        View timeOnly = f.adapter.getView(1, null, f.listView);
        assertEquals("carol", text(timeOnly, R.id.topicauthor));
        // With no counts at all no separator shows, and the time stands alone.
        assertEquals("---", shown(timeOnly, BREAKERS));
        View views = f.adapter.getView(2, null, f.listView);
        // With both author names null the author text is empty.
        assertEquals("", text(views, R.id.topicauthor));
        assertEquals("--V", shown(views, BREAKERS)); // views | time
    }

    @Test
    public void longPressSubscribesAndSharesAndReportsAFailure() {
        signIn();
        ForumTopicFragment f = openDeals();
        ListView menu = longPress(f.listView, 4); // header + 3: "Snow boots"
        // A signed-in user gets five items, while a guest gets four (see the new-topic test).
        assertEquals(5, menu.getCount());
        // Item 0 subscribes. Adapter item 3 is flagged, its re-rendered row at position 4 shows
        // the icon, and the server lists topic 144 first.
        shadowOf(menu).performItemClick(0);
        idle();
        assertTrue(f.adapter.getItem(3).subscribed);
        assertEquals("V", shown(row(f.listView, 4), R.id.subscribe_icon));
        assertEquals("144", app.forumService.getSubscribedTopics(MODULE, 0, 20).get(0).topicId);

        // Item 1 shares through a chooser, whose EXTRA_INTENT carries text ending with the topic's
        // address.
        shadowOf(longPress(f.listView, 4)).performItemClick(1);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT); // in a chooser
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(site + "/showthread.php?144-snow-boots-deal-at-priceless"));

        // the flag goes back when the server refuses the request
        f.adapter.getItem(4).topicId = "999";
        // List position 5 is adapter item 4, whose id was just changed to one the server doesn't
        // know.
        shadowOf(longPress(f.listView, 5)).performItemClick(0);
        idle();
        assertFalse(f.adapter.getItem(4).subscribed);
        assertEquals("No such topic", ShadowToast.getTextOfLatestToast());
    }

    List<String> subscribedTopicIds() {
        // Sorted, so the order of the server's response doesn't affect the comparison.
        return app.forumService.getSubscribedTopics(MODULE, 0, 20).stream().map(t -> t.topicId).sorted().collect(Collectors.toList());
    }

    @Test
    public void longPressActsOnTheForumOpenedOverTheSubscribedTabThenOnTheTabAgain() {
        signIn();
        // Opens the section straight on tab 1, the subscribed list.
        openSection(1);
        ForumTopicFragment subscribed = (ForumTopicFragment) child("ForumTopicList");
        // Clicking a subscribed forum row opens its topics as a ForumTopicFragment over the tab.
        click(subscribed.listView, "Introductions");
        ForumTopicFragment forum = (ForumTopicFragment) child("ForumTopicFragment");
        assertEquals("[Hello from Bob]", titles(forum.listView).toString());
        // Position 1 is the forum's only topic after the header; item 0 subscribes to it.
        shadowOf(longPress(forum.listView, 1)).performItemClick(0);
        idle();
        assertEquals("[101, 310]", subscribedTopicIds().toString());

        main.onBackPressed();
        idle();
        // Back on the subscribed tab, the list now holds the new topic, and item 0 on it removes
        // that subscription.
        shadowOf(longPress(subscribed.listView, 3)).performItemClick(0); // header, Help, Introductions, topic 101
        idle();
        assertEquals("[310]", subscribedTopicIds().toString());
    }

    @Test
    public void newTopicOpensSignInForAGuestAndPostsForAUserAndResultOneReloads() {
        ForumTopicFragment f = openDeals();
        // A guest's menu leaves out the subscribe item.
        assertEquals(4, longPress(f.listView, 4).getCount()); // no subscribe for a guest
        // As a guest, the floating button starts sign-in rather than the form.
        f.floatingButton.performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        signIn();
        // The refresh reload signs in the stored user, so the next menu click opens the form.
        shadowOf(main).clickMenuItem(R.id.menu_refresh); // the load signs the stored user in
        idle();
        shadowOf(main).clickMenuItem(R.id.menu_new_thread);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The form is given the id of the forum that is open.
        assertEquals("2", started.intent.getStringExtra("ARG_FORUM_ID"));
        ForumNewTopicActivity form = Robolectric.buildActivity(ForumNewTopicActivity.class, started.intent).setup().get();
        // An empty post is refused with a toast, and no result is set.
        form.postButton.performClick();
        idle();
        assertEquals("A topic needs a subject and a message", ShadowToast.getTextOfLatestToast());
        form.subjectView.setText("Toaster deal");
        form.messageView.setText("Half price today.");
        form.postButton.performClick();
        idle();
        assertEquals(1, shadowOf(form).getResultCode());
        shadowOf(main).receiveResult(started.intent, 1, null);
        idle();
        // After result 1 the list reloads, and the new topic lands at index 3, after the
        // announcement and two stickies.
        assertEquals("Toaster deal", f.adapter.getItem(3).title);
    }

    @Test
    public void refreshByMenuAndByPullReloadsFromTheFirstPage() {
        ForumTopicFragment f = openDeals();
        scrollToEnd(f.listView);
        scrollToEnd(f.listView); // the last page
        // Two scrolls reach the last page; returning to the top means the refresh is tested after
        // paging.
        row(f.listView, 0);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        idle();
        // Refresh goes back to the 23-row first page, page 0, with the footer restored.
        assertEquals(23, f.adapter.getCount());
        assertEquals(0, f.page);
        assertEquals(1, f.listView.getFooterViewsCount());

        scrollToEnd(f.listView);
        assertEquals(43, f.adapter.getCount());
        row(f.listView, 0); // at the top a pull can start
        // A downward drag from y 10 to 300 on the SwipeRefreshLayout starts a pull refresh, which
        // reloads the first page.
        drag(f.swipeRefreshLayout, 10, 300);
        assertEquals(23, f.adapter.getCount());
        assertTrue(f.swipeRefreshLayout.isRefreshing());
        // Advancing the looper clock by a second runs the delayed work that ends the refresh
        // indicator.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(f.swipeRefreshLayout.isRefreshing());

        server.stop();
        // With the server stopped, the page-1 request fails.
        scrollToEnd(f.listView); // page 1 fails: the rows stay
        assertEquals(View.VISIBLE, f.listView.getVisibility());
    }

    static void drag(View view, int fromY, int toY) {
        // All events share downTime t, and five moves 10 ms apart step evenly. For 10 to 300, the
        // moves are at y 68, 126, 184, 242 and 300; x stays 100, and the up event comes at t + 60.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, toY, 0));
        idle();
    }

    @Test
    public void scrollingHidesAndShowsTheButtonAndTheToolbar() {
        ForumTopicFragment f = openDeals();
        assertFalse(f.floatingButton.isHidden());
        // Dragging from 380 to 40 scrolls the list down, which hides the button and the toolbar;
        // the reverse drag shows them again.
        drag(f.listView, 380, 40); // content moves up
        assertTrue(f.floatingButton.isHidden());
        assertFalse(main.isToolbarShown());
        drag(f.listView, 40, 380);
        assertFalse(f.floatingButton.isHidden());
        assertTrue(main.isToolbarShown());
    }
}
