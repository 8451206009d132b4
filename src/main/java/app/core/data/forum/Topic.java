/*
 * One topic as ForumService.topics reads it from a list answer. The first-post fields copy the
 * topic's own title, author and creation date, and lastPostDate copies updatedDate.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * A topic as a topic list shows it.
 */
public class Topic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    /** Set when the topic has posts the signed-in user has not read (the list shows it bright). */
    public boolean hidden;
    /**
     * The counts are 0 when the server omits them or sends something other than a number.
     */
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
    /**
     * Null when the answer has no last_post_id.
     */
    public String lastPostUrl;
    public Date lastPostDate;
    public String firstPostId;
    public String firstPostTitle;
    public String firstPostAuthor;
    public String firstPostUrl;
    public Date firstPostDate;
}
