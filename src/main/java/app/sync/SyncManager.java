/*
 * syncAll and syncModule both go through sync, which counts the run in running and walks the
 * database's feeds on a background loader. For each matching feed it picks a parser by the feed's
 * type and stores new articles only when parse reports Success. When the loader finishes, the
 * count drops and the broadcast goes out, so listeners reload after every run, whether or not
 * anything changed. previewItems is separate state, filled by savePreviewItems and never touched
 * by syncing.
 */
package app.sync;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.common.AsyncLoader;
import app.core.util.ErrorLogger;
import app.parser.feed.AtomParser;
import app.parser.feed.FeedParseResult;
import app.parser.feed.FeedParser;
import app.parser.feed.RdfParser;
import app.parser.feed.RssParser;

/**
 * Fetches the subscribed feeds off the main thread, stores the articles new to each feed, then
 * sends the broadcast appContext.syncAction. Also keeps the articles of the feed previewed last.
 */
public class SyncManager {
    /** The articles of the last previewed feed; they are not stored in the database. */
    public final List<FeedItem> previewItems = new ArrayList<>();

    private final ApplicationContext app;
    private final AtomicInteger running = new AtomicInteger();

    public SyncManager(ApplicationContext app) {
        this.app = app;
    }

    /** Syncs every subscribed feed. manual: started by the user; both kinds sync alike. */
    public void syncAll(boolean manual) {
        sync(null);
    }

    public void syncModule(Long moduleId, boolean manual) {
        sync(moduleId);
    }

    /**
     * The number of syncs started and not yet finished; each call to sync adds one, and calls may
     * overlap.
     */
    public int getRunningCount() {
        return running.get();
    }

    public void addPreviewItem(Feed feed, FeedItem item) {
        if (feed.getFeedItems() == null) {
            // This appends to the feed's own list, creating it when null; previewItems is not
            // changed.
            feed.setFeedItems(new ArrayList<>());
        }
        feed.getFeedItems().add(item);
    }

    public void savePreviewItems(List<FeedItem> items, boolean append) {
        if (!append) {
            // With append false the list is replaced; with true the items are added after the
            // existing ones.
            previewItems.clear();
        }
        previewItems.addAll(items);
    }

    private void sync(Long moduleId) {
        // The count is raised before the loader starts and lowered only in onPostExecute, so it is
        // above zero for the whole run.
        running.incrementAndGet();
        new AsyncLoader<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                try {
                    for (Feed feed : app.database.getFeeds()) {
                        // A null moduleId selects every feed; otherwise Long.equals matches the
                        // feed's module id by value.
                        if (moduleId == null || moduleId.equals(feed.getModuleId())) {
                            syncFeed(feed);
                        }
                    }
                } catch (Exception ex) {
                    // An exception is caught here, so onPostExecute still runs, the count still
                    // drops and the broadcast still goes out.
                    ErrorLogger.log(ex);
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                running.decrementAndGet();
                app.sendBroadcast(new Intent(app.syncAction));
            }
        }.execute();
    }

    private void syncFeed(Feed feed) {
        FeedParser parser;
        if (feed.getFeedType() == Feed.FeedTypeEnum.ATOM) {
            parser = new AtomParser(app);
        } else if (feed.getFeedType() == Feed.FeedTypeEnum.RDF) {
            parser = new RdfParser(app);
        } else {
            // Any type other than ATOM or RDF, a null type included, is read as RSS.
            parser = new RssParser(app);
        }
        if (parser.parse(feed).getOutcome() == FeedParseResult.Outcome.Success) {
            // NoChange and Failed store nothing; Success hands the feed with its freshly parsed
            // articles to the database.
            app.database.addNewItems(feed);
        }
    }
}
