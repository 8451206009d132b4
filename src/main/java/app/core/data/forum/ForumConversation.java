/*
 * One entry of a conversations page, built by ForumService.getConversations. Each participant's
 * map is copied into its own HashMap.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * A private conversation of the signed-in user.
 */
public class ForumConversation {
    public String id;
    public String title;
    /** The starter's user id: the key of its entry in userInfo. */
    public String author;
    /** The time of the last message. */
    public Date date;
    /** The participants by user id: "username" (byte[], the name's bytes) and "icon_url" (String). */
    public HashMap<String, HashMap<String, Object>> userInfo = new HashMap<>();
}
