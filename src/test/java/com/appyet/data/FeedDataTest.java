package com.appyet.data;

import android.content.Intent;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import app.core.common.AsyncLoader;
import app.parser.feed.SampleServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The database filled from the metadata and synced from the samples (13 articles in 4 feeds). */
@RunWith(RobolectricTestRunner.class)
public class FeedDataTest {
    private ApplicationContext app;
    private HttpServer server;
    private Executor executor;

    @Before
    public void setUp() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = SampleServer.start();
        executor = AsyncLoader.executor;
        AsyncLoader.executor = Runnable::run;
        sync();
    }

    @After
    public void tearDown() {
        AsyncLoader.executor = executor;
        SampleServer.stop(server);
    }

    private void sync() {
        app.syncManager.syncAll(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void syncStoresNewArticlesOnce() {
        assertEquals(13, app.database.getAllItems(100, 0).size());
        assertEquals(0, app.getRunningSyncCount());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(app.syncAction, broadcasts.get(broadcasts.size() - 1).getAction());
        sync();
        assertEquals(13, app.database.getAllItems(100, 0).size());
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void feedQueryListsAndMarksItsArticlesRead() {
        List<FeedItem> items = app.feedRepository.queryItems(app.database.getModule(6L), 100, 0);
        assertEquals(Arrays.asList("Free shipping on orders over $25", "Free shipping weekend at Northwind"), titles(items));
        assertFalse(items.get(0).getIsRead());

        app.database.deleteQuery(app.metadata.MetadataModuleFeedSqls.get(0).Query);
        for (FeedItem item : app.feedRepository.queryItems(app.database.getModule(6L), 100, 0)) {
            assertTrue(item.getIsRead());
        }
        app.settings.setHideRead(true);
        assertEquals(11, app.database.getAllItems(100, 0).size());
    }
}
