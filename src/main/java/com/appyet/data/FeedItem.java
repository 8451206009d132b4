/*
 * Carries one article between the database, the lists and the media player. AppDatabase.readItems
 * fills the stored columns. The public download and play fields are never stored in the database.
 * compare and applyChange let a refreshed list copy only the stored state that changed: read, star
 * and deleted flags and playback position.
 */
package com.appyet.data;

import android.content.Context;

import java.util.Objects;

import app.parser.feed.FeedParser;

/**
 * An article of a feed, with its stored state (read, star, deleted, playback position).
 */
public class FeedItem {
    public enum FlagEnum { None }

    /** Download state from the download tracker; -1 while none is tracked. */
    public int DownloadState = -1;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    /**
     * Null for an item not yet stored; AppDatabase's batch updates skip such items.
     */
    private Long feedItemId;
    /**
     * Shared with the other rows of the same feed read in one query.
     */
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private long pubDate;
    private String enclosureLink;
    /** Seconds. */
    private Integer enclosureDuration;
    /** Seconds. */
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private FlagEnum flag;

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Milliseconds since the epoch; 0 when the document gave none. */
    public long getPubDate() {
        return pubDate;
    }

    public void setPubDate(long pubDate) {
        this.pubDate = pubDate;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    /** The address the player and the downloader fetch: the enclosure's, after ServerBaseUrl. */
    public String getMediaUrl() {
        // Null when the article has no enclosure. Otherwise this resolved address is the key under
        // which the download tracker files the article's download.
        return enclosureLink == null ? null : FeedParser.resolve(enclosureLink);
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }

    /** True when the other item's stored state (read, star, deleted, position) equals this one's. */
    public boolean compare(FeedItem other, Context context) {
        // context plays no part. Positions go through Objects.equals because either may be null:
        // null and null are equal, null and 0 are not.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /** Copies the stored state of a freshly read item onto this one. */
    public void applyChange(FeedItem changed) {
        // Only the four stored-state fields are copied; titles, links and the download and play
        // fields keep this object's values, so rows that hold this object update in place.
        isRead = changed.isRead;
        isStar = changed.isStar;
        isDeleted = changed.isDeleted;
        enclosureCurrentPosition = changed.enclosureCurrentPosition;
    }
}
