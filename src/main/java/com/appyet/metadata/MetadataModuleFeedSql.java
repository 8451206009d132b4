/*
 * Gson fills both fields from same-named keys of metadata.json.
 */
package com.appyet.metadata;

/** The article query of a FeedQuery module: a WHERE clause over the FeedItem table. */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
