/*
 * Drives ForumConversationActivity against the local ForumServer that ForumListTestBase starts,
 * and checks the conversation box fragment's rows, its selection, sign-in gating for new
 * conversations and paged loading. Each test either signs alice in through forumService before
 * opening the screen, or stays a guest to get the sign-in toast. Loads go through
 * AsyncLoader.executor, which the base runs inline. The paging test swaps that executor for a
 * list, so each background load runs only when the test pulls it, followed by idle() to deliver
 * its main-looper work.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sales.deals.coupons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.core.common.AsyncLoader;
import app.core.util.DateUtils;

/** The conversations screen against the forum server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumConversationTest extends ForumListTestBase {
    /**
     * Set by open(), so tests can read the title, click menu items and hand back activity results.
     */
    ForumConversationActivity screen;

    ForumConversationBoxFragment open() {
        // The module id extra tells the activity which forum module to show.
        Intent intent = new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", MODULE);
        screen = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        // Draining the looper before the lookup makes sure the first load has reached the adapter
        // when the fragment is returned.
        idle();
        return fragment(screen, "ForumConversationBoxFragment");
    }

    void login() {
        // Signs in through the service itself rather than through stored preferences, so the
        // session already exists when open() runs its first load.
        app.forumService.login(MODULE, "alice", "alice-secret");
    }

    @Test
    public void rowsShowAuthorAvatarAndDateAndSelectionShowsTheTitle() {
        login();
        ForumConversationBoxFragment f = open();
        assertEquals("[Meet-up, Coupon swap, Moderation question]", titles(f.listView).toString());

        // Adapter index 0 is the first conversation; a null convertView makes the adapter build a
        // fresh row.
        View bob = f.adapter.getView(0, null, f.listView); // started by bob, who has no avatar
        assertEquals("bob", text(bob, R.id.conversationauthor));
        assertEquals(DateUtils.formatDate(app, f.adapter.getItem(0).date, TimeZone.getDefault()), text(bob, R.id.conversationtime));
        // Without an avatar the row falls back to the light theme's default avatar resource.
        assertEquals(R.drawable.default_avatar_light, shadowOf(((SimpleDraweeView) bob.findViewById(R.id.usericon)).getDrawable()).getCreatedFromResId());
        View alice = f.adapter.getView(1, null, f.listView);
        assertEquals("alice", text(alice, R.id.conversationauthor));

        // Position 2 is adapter item 1, because the header takes position 0. That makes "Coupon
        // swap" (id c1) the selection and the activity title.
        f.listView.performItemClick(null, 2, 0); // header at 0
        assertEquals("Coupon swap", screen.getTitle().toString());
        assertEquals("c1", app.appState.selectedConversation.id);
    }

    @Test
    public void newConversationSignsInFirstThenSendsAndResultOneReloads() {
        ForumConversationBoxFragment f = open();
        // Opened as a guest, the first load is refused and shows this toast.
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.menu_new_conversation);
        // As a guest, the new-conversation item starts sign-in instead of the form.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        login();
        shadowOf(screen).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ForumNewConversationActivity.class.getName(), started.intent.getComponent().getClassName());
        // Built from the captured intent, so the form gets the same extras the screen sent.
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
        form.recipientsView.setText("bob");
        form.subjectView.setText("Price check");
        form.messageView.setText("Seen this one?");
        form.postButton.performClick();
        idle();
        // A successful send finishes the form with result code 1.
        assertEquals(1, shadowOf(form).getResultCode());

        // Handing result code 1 back makes the fragment reload from the start, so the new
        // conversation shows first.
        shadowOf(screen).receiveResult(started.intent, 1, null);
        idle();
        assertEquals("Price check", f.adapter.getItem(0).title);
    }

    @Test
    public void pagesLoadOnScrollAndAFailedPageIsAskedForAgain() {
        List<Runnable> queue = new ArrayList<>();
        // Loads are collected rather than run, so the test decides when each one happens.
        AsyncLoader.executor = queue::add;
        login();
        ForumConversationBoxFragment f = open();
        // Set before the first queued load runs, so the first page holds 2 of the 3 conversations.
        f.pageSize = 2;
        queue.remove(0).run();
        idle();
        assertEquals(2, f.adapter.getCount());
        assertEquals(1, queue.size()); // the footer came into view: page 1 asked for

        // Signing out before the queued page-1 request makes it fail. The page stays 0, and the
        // rows already shown are kept instead of an empty view.
        app.forumService.signOut(MODULE);
        run(queue);
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
        assertEquals(0, f.page);
        assertEquals(View.VISIBLE, f.listView.getVisibility()); // the loaded rows stay

        login();
        (f.loadTask = f.new ConversationLoadTask()).execute();
        run(queue);
        assertEquals(1, f.page);
        assertEquals("Moderation question", f.adapter.getItem(2).title);
        assertEquals(0, f.listView.getFooterViewsCount());

        // Refresh resets page to 0, reloads the first 2 rows and puts the footer back, which
        // queues page 1 again.
        shadowOf(screen).clickMenuItem(R.id.menu_refresh);
        queue.remove(0).run();
        idle();
        assertEquals(0, f.page);
        assertEquals("[Meet-up, Coupon swap]", titles(f.listView).toString());
        assertEquals(1, f.listView.getFooterViewsCount());
        assertEquals(1, queue.size()); // paging starts again
    }

    /**
     * Drains the queue first in, first out, idling after each task, so tasks queued by callbacks
     * (such as the next page once the footer shows) also run.
     */
    static void run(List<Runnable> queue) {
        while (!queue.isEmpty()) {
            queue.remove(0).run();
            idle();
        }
    }
}
