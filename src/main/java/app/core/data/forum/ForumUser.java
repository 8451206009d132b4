/*
 * The signed-in user's id, name and avatar address, read from login and get_user_info answers.
 */
package app.core.data.forum;

/**
 * The user signed in to a forum module.
 */
public class ForumUser {
    public String userId;
    public String userName;
    public String avatarUrl;
}
