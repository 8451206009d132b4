/*
 * Wraps the app's SQLite database through SQLiteOpenHelper. onCreate builds the Module, Feed and
 * FeedItem tables and seeds the first two from the metadata; sync stores articles through
 * addNewItems. Every article list goes through getItems, which wraps the caller's WHERE clause
 * with the deleted filter, the hide-read setting, the sort order and LIMIT/OFFSET paging.
 * readItems then turns the rows into FeedItem objects linked to their Feed. State changes are
 * single-column updates by FeedItemId; list updates run in one transaction.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.FeedGroupData;

/**
 * The app's SQLite database: modules, feeds and articles (table FeedItem). Created and filled
 * from the metadata on first start. List queries skip deleted articles and honour the sort order
 * and hide-read settings.
 */
public class AppDatabase extends SQLiteOpenHelper {
    /**
     * File name of the database in the app's private databases folder.
     */
    public static final String NAME = "appyet.db";

    /** ORDER BY per R.array.sortarticleby_entries: newest first, oldest first, title. */
    private static final String[] ORDERS = {
            "PubDate DESC, FeedItemId DESC",
            "PubDate ASC, FeedItemId ASC",
            "Title COLLATE NOCASE ASC, FeedItemId ASC"
    };

    private final ApplicationContext app;
    private final Metadata metadata;

    public AppDatabase(ApplicationContext app, Metadata metadata) {
        // Database version 1: SQLiteOpenHelper calls onCreate only when the file does not yet
        // exist.
        super(app, NAME, null, 1);
        this.app = app;
        this.metadata = metadata;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Module rows keep the metadata ids as primary keys so the metadata's feed rows can refer
        // to them; every module starts subscribed.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Type TEXT, Name TEXT,"
                + " Link TEXT, JsonData TEXT, Layout TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT,"
                + " Link TEXT, FeedType TEXT, LastModified TEXT)");
        // AUTOINCREMENT keeps ids of rows removed by cleanUp from being reused, so an id held by a
        // list or the player never names another article later.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER,"
                + " Guid TEXT, Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER, EnclosureLink TEXT,"
                + " EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0,"
                + " IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
        // An article is stored once per feed: a second insert of the same guid is ignored.
        db.execSQL("CREATE UNIQUE INDEX FeedItemGuid ON FeedItem (FeedId, Guid)");

        // insertOrThrow makes a duplicate or bad metadata row fail the whole creation rather than
        // being skipped.
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues v = new ContentValues();
            v.put("ModuleId", m.Id);
            v.put("Guid", m.Guid);
            v.put("Type", m.Type);
            v.put("Name", m.Name);
            v.put("Link", m.Link);
            v.put("JsonData", m.JsonData);
            v.put("Layout", m.Layout);
            db.insertOrThrow("Module", null, v);
        }
        for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
            ContentValues v = new ContentValues();
            v.put("FeedId", f.Id);
            v.put("ModuleId", f.ModuleId);
            v.put("Guid", f.Guid);
            v.put("Title", f.Title);
            v.put("Link", f.Link);
            // Stored as the enum constant's name, which readFeeds turns back with valueOf.
            v.put("FeedType", f.FeedType.name());
            db.insertOrThrow("Feed", null, v);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Modules and feeds

    /** The subscribed modules, in metadata order. */
    public List<Module> getModules() {
        return readModules("IsSubscribed = 1", null);
    }

    public Module getModule(Long moduleId) {
        // Returns null when no row has that id; the module need not be subscribed.
        List<Module> modules = readModules("ModuleId = ?", new String[]{String.valueOf(moduleId)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    public List<Feed> getFeeds() {
        // Only feeds of subscribed modules.
        return readFeeds("ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1)", null);
    }

    /** Stores the subscribed state of a module (false unsubscribes; cleanUp then drops its articles). */
    public void unsubscribeModule(Long moduleId, boolean subscribed) {
        // Stored as 1 or 0 to match the IsSubscribed = 1 filters of getModules and getFeeds.
        getWritableDatabase().execSQL("UPDATE Module SET IsSubscribed = ? WHERE ModuleId = ?",
                new Object[]{subscribed ? 1 : 0, moduleId});
    }

    public void setModuleLayout(Long moduleId, String layout) {
        getWritableDatabase().execSQL("UPDATE Module SET Layout = ? WHERE ModuleId = ?", new Object[]{layout, moduleId});
    }

    public void cleanUp() {
        // Removes the rows for good, unlike markDeleted, which only flags them.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed"
                + " WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))");
    }

    // Article lists

    public List<FeedItem> getAllItems(long limit, long offset) {
        // 1 = 1 matches every row, so getItems can always wrap a condition.
        return getItems("1 = 1", new ArrayList<>(), limit, offset);
    }

    public List<FeedItem> searchItems(String term, long limit, long offset) {
        // The term is wrapped in % and bound twice, once per LIKE. For example, "cat" matches any
        // title or description containing cat, case-insensitively for ASCII letters.
        List<String> args = new ArrayList<>();
        args.add("%" + term + "%");
        args.add("%" + term + "%");
        return getItems("Title LIKE ? OR Description LIKE ?", args, limit, offset);
    }

    public List<FeedItem> getModuleItems(Long moduleId, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // The list must be mutable because getItems appends the limit and offset to it.
        args.add(String.valueOf(moduleId));
        return getItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args, limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupData data, long limit, long offset) {
        List<String> args = toStrings(data.feedIds);
        return getItems("FeedId IN (" + placeholders(args.size()) + ")", args, limit, offset);
    }

    /** Articles matching where whose ids are among the downloads' ids. */
    public List<FeedItem> getDownloadItems(String where, List<Long> ids, long limit, long offset) {
        // Returns before any query when there are no download ids, so no empty IN list is built.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> args = toStrings(ids);
        // where is parenthesised so an OR inside it cannot get around the id filter.
        return getItems("(" + where + ") AND FeedItemId IN (" + placeholders(args.size()) + ")", args, limit, offset);
    }

    /** Articles matching a FeedQuery module's WHERE clause. */
    public List<FeedItem> getQueryItems(String where, long limit, long offset) {
        // The clause is used as the metadata gives it; getItems still adds the deleted and
        // hide-read filters and paging.
        return getItems(where, new ArrayList<>(), limit, offset);
    }

    /** Re-reads the stored state of the given articles; nulls and unsaved rows are skipped. */
    public List<FeedItem> getItemsForRefresh(List<FeedItem> items) {
        List<String> ids = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                ids.add(String.valueOf(item.getFeedItemId()));
            }
        }
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        // Goes straight to readItems, so deleted and read articles come back too, with no sort
        // order or paging: a refresh sees the state even of rows just deleted.
        return readItems("SELECT * FROM FeedItem WHERE FeedItemId IN (" + placeholders(ids.size()) + ")",
                ids.toArray(new String[0]));
    }

    // Article state

    public void setStarred(Long feedItemId, boolean star) {
        setFlag("IsStar", star, feedItemId);
    }

    public void setRead(FeedItem item, boolean read) {
        // Only the row changes; unlike markItemsRead, the item's own isRead is left as it was.
        setFlag("IsRead", read, item.getFeedItemId());
    }

    public void setPlaybackPosition(Long feedItemId, int position) {
        // Objects already loaded keep their old position until they are read again, e.g. through
        // getItemsForRefresh.
        getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?",
                new Object[]{position, feedItemId});
    }

    /** Marks read every article of a module; a FeedGroup module's are those of its feeds. */
    public void markModuleRead(Long moduleId) {
        // The id must exist: getModule returns null for an unknown one.
        Module module = getModule(moduleId);
        SQLiteDatabase db = getWritableDatabase();
        if ("FeedGroup".equals(module.getType())) {
            // The FeedGroup's JsonData is parsed with Gson into FeedGroupData, and one ? is bound
            // per entry of its feedIds.
            FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
            db.execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (" + placeholders(data.feedIds.size()) + ")",
                    data.feedIds.toArray());
        } else {
            db.execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)",
                    new Object[]{moduleId});
        }
    }

    /** Marks the given articles read; nulls (header and placeholder rows) are skipped. */
    public void markItemsRead(List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        // setFlag gets the same cached connection from getWritableDatabase, so all the updates
        // commit together at endTransaction.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null && item.getFeedItemId() != null) {
                    setFlag("IsRead", true, item.getFeedItemId());
                    // The passed objects are updated too, so a list showing them needs no reload.
                    item.setIsRead(true);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Marks read the articles matching a FeedQuery module's WHERE clause. */
    public void deleteQuery(String where) {
        // where is spliced in as SQL text, not bound, and must be a complete condition on FeedItem
        // columns.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + where);
    }

    /** Stores the deleted state: true deletes, false restores (undo). */
    public void markDeleted(FeedItem item, boolean deleted) {
        // The row stays with IsDeleted set. getItems hides it through IsDeleted = 0, while
        // getItemsForRefresh still returns it.
        setFlag("IsDeleted", deleted, item.getFeedItemId());
        item.setIsDeleted(deleted);
    }

    public int markItemsDeleted(List<FeedItem> items, boolean deleted) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null && item.getFeedItemId() != null) {
                    // Sums the rows that update reports. An id no longer in the table adds 0, e.g.
                    // three items with one removed by cleanUp return 2.
                    count += setFlag("IsDeleted", deleted, item.getFeedItemId());
                    item.setIsDeleted(deleted);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    // Sync

    /** Stores the feed's parsed articles that are new to it, and its Last-Modified; returns the count stored. */
    public int addNewItems(Feed feed) {
        SQLiteDatabase db = getWritableDatabase();
        int added = 0;
        db.beginTransaction();
        try {
            // getFeedItems must have been set by a parse; a null list throws before commit, and
            // nothing is stored.
            for (FeedItem item : feed.getFeedItems()) {
                ContentValues v = new ContentValues();
                v.put("FeedId", feed.getFeedId());
                v.put("Guid", item.getGuid());
                v.put("Title", item.getTitle());
                v.put("Link", item.getLink());
                v.put("Description", item.getDescription());
                v.put("PubDate", item.getPubDate());
                v.put("EnclosureLink", item.getEnclosureLink());
                v.put("EnclosureDuration", item.getEnclosureDuration());
                // On the unique (FeedId, Guid) index, CONFLICT_IGNORE makes the insert return -1
                // for a known article, so only new ones are counted. For example, 20 parsed items
                // with 18 already stored return 2.
                if (db.insertWithOnConflict("FeedItem", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                    added++;
                }
            }
            // Saved in the same transaction as the articles, so a Last-Modified is never stored
            // without the articles fetched with it.
            ContentValues v = new ContentValues();
            v.put("LastModified", feed.getLastModified());
            db.update("Feed", v, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    // Reading rows

    private List<FeedItem> getItems(String where, List<String> args, long limit, long offset) {
        int sortOrder = app.settings.getSortOrder();
        // The caller's clause is parenthesised so an OR stays inside. For example, the search
        // clause becomes IsDeleted = 0 AND (Title LIKE ? OR Description LIKE ?).
        String sql = "SELECT * FROM FeedItem WHERE IsDeleted = 0 AND (" + where + ")";
        if (app.settings.isHideRead()) {
            sql += " AND IsRead = 0";
        }
        // A sort order outside 0..2 falls back to newest first.
        sql += " ORDER BY " + ORDERS[sortOrder >= 0 && sortOrder < ORDERS.length ? sortOrder : 0] + " LIMIT ? OFFSET ?";
        // Bound last to match the trailing ? marks, e.g. the second page of 50 binds 50 and 50.
        // This changes the caller's args list.
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        return readItems(sql, args.toArray(new String[0]));
    }

    private List<FeedItem> readItems(String sql, String[] args) {
        // Every feed, subscribed or not, is mapped by id first, so each row finds its Feed without
        // a query per row; a FeedId with no Feed row gives a null feed.
        Map<Long, Feed> feeds = new HashMap<>();
        for (Feed feed : readFeeds("1 = 1", null)) {
            feeds.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                // Rows of the same feed share one Feed instance from the map.
                item.setFeed(feeds.get(c.getLong(c.getColumnIndexOrThrow("FeedId"))));
                item.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                item.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                item.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                item.setDescription(c.getString(c.getColumnIndexOrThrow("Description")));
                item.setPubDate(c.getLong(c.getColumnIndexOrThrow("PubDate")));
                item.setEnclosureLink(c.getString(c.getColumnIndexOrThrow("EnclosureLink")));
                // getInteger keeps SQL NULL as null where getInt would give 0, so an article with
                // no stored position stays distinct from position 0.
                item.setEnclosureDuration(getInteger(c, "EnclosureDuration"));
                item.setEnclosureCurrentPosition(getInteger(c, "EnclosureCurrentPosition"));
                item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) != 0);
                item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) != 0);
                item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0);
                items.add(item);
            }
        }
        return items;
    }

    private List<Module> readModules(String where, String[] args) {
        List<Module> modules = new ArrayList<>();
        // Only fixed conditions reach this; their values go through args.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE " + where + " ORDER BY ModuleId", args)) {
            while (c.moveToNext()) {
                Module m = new Module();
                m.moduleId = c.getLong(c.getColumnIndexOrThrow("ModuleId"));
                m.guid = c.getString(c.getColumnIndexOrThrow("Guid"));
                m.type = c.getString(c.getColumnIndexOrThrow("Type"));
                m.name = c.getString(c.getColumnIndexOrThrow("Name"));
                m.link = c.getString(c.getColumnIndexOrThrow("Link"));
                m.jsonData = c.getString(c.getColumnIndexOrThrow("JsonData"));
                m.layout = c.getString(c.getColumnIndexOrThrow("Layout"));
                modules.add(m);
            }
        }
        return modules;
    }

    private List<Feed> readFeeds(String where, String[] args) {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Feed WHERE " + where + " ORDER BY FeedId", args)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                f.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                f.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                f.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                f.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                // valueOf throws for a name that is not a FeedTypeEnum constant, which ends the
                // whole read.
                f.setFeedType(Feed.FeedTypeEnum.valueOf(c.getString(c.getColumnIndexOrThrow("FeedType"))));
                f.setLastModified(c.getString(c.getColumnIndexOrThrow("LastModified")));
                feeds.add(f);
            }
        }
        return feeds;
    }

    /**
     * Returns the rows changed: 1 for a stored id, 0 otherwise. The column is always one of this
     * class's fixed flag names.
     */
    private int setFlag(String column, boolean value, Long feedItemId) {
        ContentValues v = new ContentValues();
        v.put(column, value ? 1 : 0);
        return getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    private static Integer getInteger(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // isNull must come first because getInt turns NULL into 0.
        return c.isNull(index) ? null : c.getInt(index);
    }

    /**
     * rawQuery binds only String values, so ids are turned into their decimal text.
     */
    private static List<String> toStrings(List<Long> ids) {
        List<String> strings = new ArrayList<>();
        for (Long id : ids) {
            strings.add(String.valueOf(id));
        }
        return strings;
    }

    /**
     * For example, 3 gives "?,?,?" and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }
}
