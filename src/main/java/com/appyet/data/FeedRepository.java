/*
 * Holds the feed caches as public fields and answers FeedQuery modules. queryItems finds the
 * module's SQL condition among the metadata's feed queries and hands it, with the paging values,
 * to AppDatabase.getQueryItems.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The feeds the article list last loaded, their metadata entries, and the FeedQuery modules' lists.
 */
public class FeedRepository {
    public List<Feed> feedList;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> feedMetadata = new Hashtable<>();

    private final ApplicationContext app;

    public FeedRepository(ApplicationContext app) {
        this.app = app;
    }

    public List<FeedItem> queryItems(Module module, long limit, long offset) {
        for (MetadataModuleFeedSql sql : app.metadata.MetadataModuleFeedSqls) {
            if (sql.ModuleId == module.getModuleId()) {
                return app.database.getQueryItems(sql.Query, limit, offset);
            }
        }
        // A module with no query entry gets an empty list; when several match, the first in
        // metadata order wins.
        return new ArrayList<>();
    }
}
