/*
 * One row of a mixed topic list. type tells whether the forum fields (name, summary) or the topic
 * fields apply.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * A row of a topic list: a forum or a topic.
 */
public class ForumItem {
    /** The ordinal is the list's view type: keep exactly these two, in this order. */
    public enum ItemType { Forum, Topic }

    /**
     * Decides the row's layout through its ordinal: Forum is 0, Topic is 1.
     */
    public ItemType type;
    public String forumId;
    public String topicId;
    /** A forum row's title. */
    public String name;
    /** A forum row's description. */
    public String summary;
    /** A topic row's title. */
    public String title;
    /**
     * From here down, the fields have the same names and types as Topic's fields.
     */
    public boolean hidden;
    public boolean unread;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public int viewCount;
    public int replyCount;
    public int likeCount;
    public String authorName;
    public String authorAlt;
    public String authorFallback;
    public Date createdDate;
    public Date updatedDate;
    public String shortContent;
    public String avatarUrl;
    public boolean subscribed;
    public String lastPostAuthor;
    public String lastPostUrl;
    public Date lastPostDate;
    public String firstPostId;
    public String firstPostTitle;
    public String firstPostAuthor;
    public String firstPostUrl;
    public Date firstPostDate;
}
