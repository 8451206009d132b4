/*
 * Exercises podcast media downloads end to end. Episodes with enclosure links are stored in feed
 * 3, MainActivity opens navigation entry 3, and the long-press menu of row 1 drives download,
 * pause, resume and remove through the app's download tracker, against files served by
 * SampleServer. setUp and tearDown swap DownloadTracker.executor and AsyncLoader.executor and
 * restore them afterwards, so other tests see the shared executors. Each outcome is checked three
 * ways: in the tracker's Download record, in the stored file, and in the row label after idleFor
 * lets it refresh. The last test checks that scrolling toggles the footer together with the play
 * state.
 */
package app.feeditem;

import android.view.MotionEvent;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.AppMediaPlayer;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.tabs.TabLayout;
import com.sales.deals.coupons.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import app.core.Constants.DisplayType;
import app.core.common.AsyncLoader;
import app.parser.feed.SampleServer;

import static app.feeditem.FeedItemTests.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Media downloads from the article menu of the podcast module, the Downloads tab, and playback on scroll. */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloadTest {
    /**
     * Enclosure links are this base plus the episode name and ".mp3".
     */
    private static final String MEDIA = "https://podcast.example.invalid/media/";
    /**
     * Saved before setUp replaces it, so tearDown can restore it.
     */
    private static final Executor DOWNLOADS = DownloadTracker.executor;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = SampleServer.start();
        // With an inline executor a download that the menu starts has already completed or failed
        // by the time the click returns.
        DownloadTracker.executor = Runnable::run;
    }

    @After
    public void tearDown() {
        SampleServer.stop(server);
        DownloadTracker.executor = DOWNLOADS;
        // start() changed AsyncLoader.executor, so it is restored here for later tests.
        AsyncLoader.executor = BACKGROUND;
    }

    /** Stores the podcast's episodes, the last one newest (row 1). */
    private static void addEpisodes(String... names) {
        Feed feed = new Feed();
        feed.setFeedId(3L);
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            FeedItem item = new FeedItem();
            item.setGuid(names[i]);
            item.setTitle(names[i]);
            item.setEnclosureLink(MEDIA + names[i] + ".mp3");
            // Episodes are one hour apart, so the last name given is the newest.
            item.setPubDate(1714550400000L + i * HOUR);
            items.add(item);
        }
        feed.setFeedItems(items);
        app().database.addNewItems(feed);
    }

    private static MainActivity openPodcast() {
        MainActivity activity = start().get();
        // Position 3 counts the all-articles entry at 0, so this is the third module.
        openNavigation(activity, 3);
        return activity;
    }

    /** The tracked download of row 1's media. */
    private static Download download(FeedItemFragment list) {
        // Looked up by row 1's media URL; the result is null once the download is removed, which
        // the missing-media test relies on.
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(list.feedAdapter.getItem(1).getMediaUrl());
    }

    /** Long-presses row 1, checks which download items its menu shows, and taps one (or none). */
    private static void menu(FeedItemFragment list, List<String> shown, String tap) {
        row(list, 1).performLongClick();
        View menu = latestDialog();
        // Each of the five titles must be present exactly when it is listed in shown, so an
        // unexpected entry fails as well; the assert message is the title.
        for (String title : Arrays.asList("Download media", "Pause download", "Resume download", "Remove download", "Downloads")) {
            assertEquals(title, shown.contains(title), find(menu, title) != null);
        }
        // With a null tap the menu is only checked and is left open.
        if (tap != null) {
            click(menu, tap);
        }
    }

    @Test
    public void downloadsMediaFromTheMenuThenListsItUnderDownloads() throws Exception {
        addEpisodes("episode-2", "episode-1");
        MainActivity activity = openPodcast();
        FeedItemFragment list = list(activity);
        menu(list, Arrays.asList("Download media", "Downloads"), "Download media");
        // Because the executor is inline, the download has already finished here.
        assertEquals(Download.STATE_COMPLETED, download(list).state);
        Long id = list.feedAdapter.getItem(1).getFeedItemId();
        // The stored file is named after the feed item id with an .mp4 extension in the app files
        // directory, and must match the sample file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("samples/media/episode-1.mp3")),
                Files.readAllBytes(new File(app().getFilesDir(), "downloads/" + id + ".mp4").toPath()));
        // A progress notice naming the episode appears in the activity window.
        assertNotNull(find(activity.getWindow().getDecorView(), "Downloading: episode-1"));
        // One second of looper time lets the row label refresh to Downloaded.
        idleFor(1000);
        assertNotNull(find(row(list, 1), "Downloaded"));
        // A completed download offers only Remove download, with neither Download media nor
        // Downloads.
        menu(list, Arrays.asList("Remove download"), null);

        // Marking this item as playing makes its row show Playing after the next refresh, in place
        // of Downloaded.
        app().playingItemId = id;
        idleFor(1000);
        assertNotNull(find(row(list, 1), "Playing"));
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(1).select();
        // Tab 1 switches the list to the Download display type, which lists only the downloaded
        // episode.
        idle();
        assertEquals(DisplayType.Download, list(activity).displayType);
        assertEquals(Arrays.asList("episode-1"), titles(list(activity)));
    }

    @Test
    public void pausesAndResumesADownloadFromTheMenu() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        server.createContext("/media/slow.mp3", exchange -> {
            // The response declares 2000 bytes, sends 1000, and then blocks on the latch for up to
            // 5 seconds, so the download is held at half its length.
            exchange.sendResponseHeaders(200, 2000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                release.await(5, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        });
        Thread[] transfer = new Thread[1];
        // Each download runs on a new thread kept in transfer[0], so the test can join it after
        // pausing.
        DownloadTracker.executor = runnable -> (transfer[0] = new Thread(runnable)).start();
        addEpisodes("slow");
        FeedItemFragment list = list(openPodcast());
        menu(list, Arrays.asList("Download media", "Downloads"), "Download media");
        // Polls for up to 500 × 10 ms = 5 s until the first 1000 bytes have arrived.
        for (int i = 0; i < 500 && download(list).bytesDownloaded < 1000; i++) {
            Thread.sleep(10);
        }
        assertEquals(Download.STATE_DOWNLOADING, download(list).state);
        idleFor(1000);
        // 1000 of 2000 bytes is shown as 50%.
        assertNotNull(find(row(list, 1), "Downloading 50%"));

        menu(list, Arrays.asList("Pause download", "Remove download"), "Pause download");
        // Releases the server so the transfer thread can end; the join makes sure it has stopped
        // before its state is checked.
        release.countDown();
        transfer[0].join();
        assertEquals(Download.STATE_STOPPED, download(list).state);
        // Switches back to inline so that the resume completes within the menu click.
        DownloadTracker.executor = Runnable::run;
        menu(list, Arrays.asList("Resume download", "Remove download"), "Resume download");
        assertEquals(Download.STATE_COMPLETED, download(list).state);
        // After resuming, the full 2000 declared bytes have been received.
        assertEquals(2000, download(list).bytesDownloaded);
    }

    @Test
    public void aMissingMediaFailsAndCanBeRemoved() {
        // The test expects the request for this episode's media to fail.
        addEpisodes("episode-9");
        MainActivity activity = openPodcast();
        FeedItemFragment list = list(activity);
        menu(list, Arrays.asList("Download media", "Downloads"), "Download media");
        assertEquals(Download.STATE_FAILED, download(list).state);
        idleFor(1000);
        assertNotNull(find(row(list, 1), "Download failed"));
        // A failed download offers Resume download and Remove download.
        menu(list, Arrays.asList("Resume download", "Remove download"), "Remove download");
        assertNull(download(list));
        // Removing a download deletes both the tracker record and the stored file.
        assertFalse(new File(app().getFilesDir(), "downloads/" + list.feedAdapter.getItem(1).getFeedItemId() + ".mp4").exists());
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(1).select();
        idle();
        // After removal the Downloads tab lists nothing.
        assertTrue(titles(list(activity)).isEmpty());
    }

    @Test
    public void scrollingDownShowsTheFooterAndResumesPlaybackUpHidesAndPauses() {
        // Thirty articles in feed 1 give the list enough height to scroll both ways.
        addArticles(1, "Deal", 30);
        MainActivity activity = start().get();
        FeedItemFragment list = list(activity);
        // Item 1 is set as the current, paused media so that scrolling has a play state to change.
        app().playingItemId = 1L;
        app().playState = AppMediaPlayer.PLAY_STATE_PAUSED;
        // The scrolls are paired by index with the expected footer state: +2000 leaves it hidden
        // and paused, -1000 shows it and plays, +1000 hides it and pauses again.
        int[] scrolls = {2000, -1000, 1000};
        boolean[] shown = {false, true, false};
        for (int i = 0; i < scrolls.length; i++) {
            list.recyclerView.scrollBy(0, scrolls[i]);
            // An ACTION_UP ends each gesture before the footer and play state are checked.
            list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            assertEquals(shown[i], activity.isFooterShown());
            assertEquals(shown[i] ? AppMediaPlayer.PLAY_STATE_PLAYING : AppMediaPlayer.PLAY_STATE_PAUSED, app().playState);
        }
    }
}
