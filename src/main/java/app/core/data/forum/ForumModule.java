/*
 * Holds one forum module's state; ForumService keeps one per id in its map. Feature checks read
 * the server's get_config map, so every check is false until ForumService.loadModuleInfo fills
 * info.
 */
package app.core.data.forum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A forum module's state in the app: its server, the server's settings, the signed-in user and
 * the forum tree.
 */
public class ForumModule {
    /**
     * The key in ForumService's maps and in the per-module credential keys of Preferences.
     */
    public final long moduleId;
    /** The forum's address (its site), with no trailing slash; the XML-RPC endpoint lies under it. */
    public String siteUrl;
    /** The server's settings (get_config); null until loaded. */
    public Map<String, Object> info;
    /** Null while no one is signed in. */
    public ForumUser signedInUser;
    /** The top-level forums, each with its subforums. */
    public List<Forum> forums = new ArrayList<>();
    /** The subscribed forums as last fetched; null after clearSubscriptions. */
    public List<Forum> subscribedForums;

    public ForumModule(long moduleId, String siteUrl) {
        this.moduleId = moduleId;
        this.siteUrl = siteUrl;
    }

    /**
     * Looks only at signedInUser; ForumService tracks session tokens in a separate map.
     */
    public boolean isSignedIn() {
        return signedInUser != null;
    }

    public boolean supportsUnread() {
        return flag("unread");
    }

    /** Whether guests may search (signed-in users always may). */
    public boolean canSearch() {
        return flag("guest_search");
    }

    public boolean isSignUpEnabled() {
        return flag("sign_up");
    }

    public boolean isMessagesEnabled() {
        return flag("messages");
    }

    public boolean isConversationsEnabled() {
        return flag("conversations");
    }

    public boolean isPeopleEnabled() {
        return flag("people");
    }

    public boolean isStatisticsEnabled() {
        return flag("statistics");
    }

    /**
     * Only a Boolean true counts; a missing key, a null info or a value such as the integer 1 all
     * give false. info is read once into a local, so the null check and the lookup use the same
     * map.
     */
    private boolean flag(String key) {
        Map<String, Object> config = info;
        return config != null && Boolean.TRUE.equals(config.get(key));
    }
}
