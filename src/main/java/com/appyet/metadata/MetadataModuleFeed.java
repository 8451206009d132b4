/*
 * Gson fills this for each feed from same-named keys, and FeedType is matched to a
 * Feed.FeedTypeEnum constant by its name.
 */
package com.appyet.metadata;

import com.appyet.data.Feed;

public class MetadataModuleFeed {
    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public Feed.FeedTypeEnum FeedType;
    public boolean IsAllowDelete;
}
