/*
 * Gson fills these fields from JSON keys of the same names, and absent keys stay null or 0.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    /** Feed, Media, FeedGroup, FeedQuery or Forum. */
    public String Type;
    public String Name;
    public String Link;
    public String JsonData;
    public String Layout;
}
