/*
 * Holds one row of the Feed table and, after a sync parse, the articles read from the feed's
 * document. AppDatabase.addNewItems stores those articles together with lastModified in one
 * transaction. The fields are plain, set through setters by readFeeds or the parser.
 */
package com.appyet.data;

import java.util.List;

/**
 * A feed of a module, and after a parse the articles read from it.
 */
public class Feed {
    /**
     * Stored in the Feed table by name(), so the constant names are part of the stored data.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    /**
     * Not a column of the Feed table; it lives only on this object.
     */
    private String imageLink;
    private FeedTypeEnum feedType;
    private String lastModified;
    /**
     * Null until a parse sets it; addNewItems iterates it and needs it non-null.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public FeedTypeEnum getFeedType() {
        return feedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    /** The server's Last-Modified of the last fetch, sent back as If-Modified-Since. */
    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }
}
