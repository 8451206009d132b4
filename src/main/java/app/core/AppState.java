/*
 * Holds the forum row and conversation the user chose, so the opened screen can read them; each
 * field stays set until it is overwritten.
 */
package app.core;

import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumItem;

/**
 * What the user picked last, handed from a list to the screen it opens.
 */
public class AppState {
    public ForumItem item;
    public ForumConversation selectedConversation;
}
