/*
 * A node of a module's forum tree, built by ForumService from get_forum answers; subforums comes
 * from each entry's "child" list.
 */
package app.core.data.forum;

import java.util.ArrayList;
import java.util.List;

/**
 * A forum of a forum module, with its subforums.
 */
public class Forum {
    public String forumId;
    public String title;
    public String description;
    /** Set when the forum has posts the signed-in user has not read (the lists show it bright). */
    public boolean hidden;
    /** Set when the forum has posts the signed-in user has not read. */
    public boolean unread;
    /**
     * ForumService sets this true exactly when subforums is non-empty.
     */
    public boolean hasSubforums;
    public List<Forum> subforums = new ArrayList<>();
}
