/*
 * Tests the forum module inside MainActivity. It covers the browse tab's drill-down from top-level
 * forums into subforums and topic lists, and how back walks out again. It also covers the topic
 * tabs, search handing off to ForumSearchActivity, and ForumProfileActivity's started-by and
 * replied-by lists. Fragments are found by tag, through child() in the ForumSection fragment or
 * through fragment() in a separately built activity. All data comes from the server's default data
 * set.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.google.android.material.tabs.TabLayout;
import com.sales.deals.coupons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The forum module's sections in MainActivity (browse, topic-list tabs), search and profile lists. */
@RunWith(RobolectricTestRunner.class)
public class ForumSectionsTest extends ForumListTestBase {

    String browsed() {
        // Joins the browse list's titles into one string for whole-list comparisons.
        return titles(list(child("ForumBrowseFragment"))).toString();
    }

    @Test
    public void browseOpensSubforumsAndTopicListsAndBackReturns() {
        openSection(0);
        assertEquals("[General, Deals and Coupons, Help]", browsed());
        // A forum with subforums opens a level that lists the forum itself first, then its
        // children.
        click(list(child("ForumBrowseFragment")), "General");
        assertEquals("[General, Introductions]", browsed()); // its own topics first
        // Clicking that first row opens the forum's own topic list.
        click(list(child("ForumBrowseFragment")), "General");
        assertEquals("[Forum software upgrade, What are you buying this week?]", titles(list(child("ForumTopicFragment"))).toString());
        // Back pops only the topic list, leaving browse at the General level, so its children can
        // still be clicked.
        main.onBackPressed();
        idle();
        click(list(child("ForumBrowseFragment")), "Introductions");
        assertEquals("[Hello from Bob]", titles(list(child("ForumTopicFragment"))).toString());

        main.onBackPressed();
        idle();
        // After the second back the topic list fragment is gone, and browse still shows the
        // General level.
        assertNull(child("ForumTopicFragment"));
        assertEquals("[General, Introductions]", browsed());
        main.onBackPressed();
        idle();
        assertEquals("[General, Deals and Coupons, Help]", browsed());
    }

    /**
     * Every tab's list is found under the tag ForumTopicList, so this returns the list of the tab
     * just selected.
     */
    ForumTopicFragment tab(int position) {
        main.<TabLayout>findViewById(R.id.home_tab_pager_tab).getTabAt(position).select();
        idle();
        return (ForumTopicFragment) child("ForumTopicList");
    }

    @Test
    public void topicTabsListSubscribedUnreadTimelineAndParticipatedTopics() {
        signIn();
        openSection(0);
        // The subscribed tab lists subscribed forums as rows ahead of the subscribed topics.
        assertEquals("[Help, Noise cancelling headphones deal at ShopCo]", titles(tab(1).listView).toString()); // a forum row first
        // the first subscribed page marked the subscriptions read, the Help forum's topic too
        List<String> unread = titles(tab(2).listView);
        assertTrue(unread.contains("Hiking boots deal at ShopCo"));
        assertFalse(unread.contains("Cannot sign in on the app"));
        assertEquals("Hiking boots deal at ShopCo", titles(tab(3).listView).get(2));
        assertEquals("Cast iron pan deal at MegaMart", titles(tab(4).listView).get(2));
    }

    @Test
    public void aSubscribedTopLevelForumWithoutSubforumsReachesItsTopics() {
        signIn();
        openSection(0);
        // Clicking a subscribed forum row switches to browse at that forum. Without subforums,
        // only the forum itself is listed there, and clicking it opens its topics.
        click(tab(1).listView, "Help");
        assertEquals("[Help]", browsed());
        click(list(child("ForumBrowseFragment")), "Help");
        assertEquals("[Cannot sign in on the app]", titles(list(child("ForumTopicFragment"))).toString());
    }

    @Test
    public void searchSubmitOpensTheSearchScreenWithItsResults() {
        openSection(0);
        // Passing true submits the query, and the submit starts ForumSearchActivity from main
        // rather than filtering the tab.
        tab(3).searchView.setQuery("boots", true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, so the search screen gets the submitted query.
        ForumSearchActivity screen = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        idle();
        ForumTopicFragment f = fragment(screen, "ForumTopicFragment");
        assertEquals("[Snow boots deal at PriceLess, Hiking boots deal at ShopCo]", titles(f.listView).toString());
        click(f.listView, "Hiking boots deal at ShopCo");
        // Selecting a result opens the topic's web address on the test server.
        assertEquals(site + "/showthread.php?141-hiking-boots-deal-at-shopco", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    ForumProfileActivity profile(String name, String id) {
        // The activity gets the module and the user's name and id as extras.
        Intent intent = new Intent(app, ForumProfileActivity.class).putExtra("ARG_MODULE_ID", MODULE)
                .putExtra("ARG_USER_NAME", name).putExtra("ARG_USER_ID", id);
        ForumProfileActivity screen = Robolectric.buildActivity(ForumProfileActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    @Test
    public void profileListsTheTopicsAUserStartedAndRepliedTo() {
        ForumProfileActivity screen = profile("alice", "u1");
        assertEquals("alice", screen.getTitle().toString());
        ForumTopicFragment started = fragment(screen, "StartedBy");
        assertEquals("Drone deal at BuyMore", titles(started.listView).get(0));
        // With no footer, the started-by list offers no further page.
        assertEquals(0, started.listView.getFooterViewsCount());
        screen.<TabLayout>findViewById(R.id.forum_profile_tabs).getTabAt(1).select();
        idle();
        assertEquals("Snow boots deal at PriceLess", titles(list(fragment(screen, "RepliedBy"))).get(0));

        // For an unknown user, the server's error shows as a toast, and the list falls back to its
        // empty view.
        ForumTopicFragment unknown = fragment(profile("nobody", "u9"), "StartedBy");
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, unknown.emptyView.getVisibility());
    }
}
