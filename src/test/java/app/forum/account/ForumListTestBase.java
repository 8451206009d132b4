/*
 * Shared setup for the forum list tests. Each test starts a ForumServer on a free port with the
 * data from forumData(), and points ForumService at it through a system property. It also makes
 * AsyncLoader run tasks inline and builds MainActivity, whose appContext gives tests the services,
 * preferences and app state. tearDown clears the property, restores the executor and stops the
 * server, so one test's setup does not carry into the next. The static helpers find fragments by
 * tag, read row texts and titles, and scroll, long-press or click rows by title. Each calls idle()
 * so the main-looper work posted by the action is done before a test asserts.
 */
package app.forum.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.sales.deals.coupons.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import app.core.common.AsyncLoader;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.service.ForumService;
import forumserver.ForumServer;

/** MainActivity against the forum server stand-in on a free port; tasks run inline. */
public abstract class ForumListTestBase {
    static final long MODULE = 7;
    ForumServer server;
    String site;
    MainActivity main;
    ApplicationContext app;
    /**
     * Read when the instance is constructed, before setUp replaces it, so tearDown can put back
     * whatever executor was in place.
     */
    Executor executor = AsyncLoader.executor;

    /** The data that the forum server stand-in serves. */
    Path forumData() throws IOException {
        // Read by setUp before the server starts; subclasses override it to serve edited data.
        return Paths.get(ForumServer.DEFAULT_DATA);
    }

    /** A copy of the stand-in's data with one text replaced. */
    static Path forumData(String text, String replacement) throws IOException {
        // Each call writes its own temp file. The replace changes every occurrence of the text,
        // and leaves the copy unchanged if the text is absent.
        Path data = Files.createTempFile("forum-data", ".json");
        Files.writeString(data, Files.readString(Paths.get(ForumServer.DEFAULT_DATA)).replace(text, replacement));
        return data;
    }

    @Before
    public void setUp() throws Exception {
        server = new ForumServer(forumData());
        // Port 0 lets the server pick a free port. The returned port forms site, which tests use
        // to build the addresses they expect.
        site = "http://127.0.0.1:" + server.start(0);
        // Set before MainActivity is built, so anything the activity reads at startup sees this
        // server.
        System.setProperty(ForumService.SERVER_URL_SETTING, site);
        // Runs each load on the calling thread; tests still call idle() for the work posted to the
        // main looper.
        AsyncLoader.executor = Runnable::run;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = main.appContext;
    }

    @After
    public void tearDown() {
        System.clearProperty(ForumService.SERVER_URL_SETTING);
        AsyncLoader.executor = executor;
        server.stop();
    }

    static void idle() {
        // Runs the tasks on the paused main looper that are due now; delayed ones wait until the
        // clock is advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores alice's credentials: the next load signs her in. */
    void signIn() {
        // Stores credentials per module rather than opening a session; tests call this before
        // opening a list so its first load signs in.
        ForumModule module = app.forumService.getForumModule(MODULE);
        app.preferences.setForumUserName(module, "alice");
        app.preferences.setForumPassword(module, "alice-secret");
    }

    void openSection(int tab) {
        main.openForumModule(MODULE);
        idle();
        // The tab index is selected only after the module opens and the looper drains, so the tabs
        // exist by then.
        main.<TabLayout>findViewById(R.id.home_tab_pager_tab).getTabAt(tab).select();
        idle();
    }

    Fragment child(String tag) {
        // Section fragments live in the ForumSection fragment's child manager, not in the
        // activity's manager.
        return fragment(main, "ForumSection").getChildFragmentManager().findFragmentByTag(tag);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentActivity activity, String tag) {
        // The cast is unchecked: an unknown tag returns null, and a fragment of the wrong type
        // fails with a ClassCastException at the caller's assignment.
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.list);
    }

    /** The titles of the list's rows (forum rows by name), header and footer left out. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // getCount includes header and footer positions. Their items fail every instanceof check
        // below, so they are skipped.
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof ForumItem) {
                ForumItem item = (ForumItem) row;
                // Forum-type ForumItem rows are reported by name, and topics by title.
                titles.add(item.type == ForumItem.ItemType.Forum ? item.name : item.title);
            } else if (row instanceof Forum) {
                titles.add(((Forum) row).title);
            } else if (row instanceof ForumConversation) {
                titles.add(((ForumConversation) row).title);
            }
        }
        return titles;
    }

    /** Scrolls to the row and returns its view. */
    static View row(ListView list, int position) {
        list.setSelection(position);
        idle();
        // getChildAt takes an index among the visible children. For example, position 25 with the
        // first visible position 20 is child 5.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void scrollToEnd(ListView list) {
        // Selects the last data row (count minus one minus footers); the paging tests rely on this
        // to reach the end of the list.
        row(list, list.getCount() - 1 - list.getFooterViewsCount());
    }

    /** The items of the row's context menu. */
    static ListView longPress(ListView list, int position) {
        row(list, position).performLongClick();
        idle();
        // The context menu shows as an AlertDialog; its ListView holds the items, so a test picks
        // one by clicking on its shadow.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    static void click(ListView list, String title) {
        // titles() leaves out headers, so adding the header count turns a title index into a list
        // position. A missing title gives indexOf -1, so the click lands one position before the
        // first row.
        int position = titles(list).indexOf(title) + list.getHeaderViewsCount();
        // An off-screen row gives null here, and that null is passed on as the clicked view.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }
}
