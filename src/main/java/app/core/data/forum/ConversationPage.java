package app.core.data.forum;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the signed-in user's conversations.
 */
public class ConversationPage {
    /** A mutable list: the conversation list's adapter adds the later pages to it. */
    public List<ForumConversation> conversations = new ArrayList<>();
}
