/*
 * Client for each forum module's server; module state and session tokens live in two concurrent
 * maps keyed by module id. getForumModule creates a module on first use and resolves its address
 * only then. Every call builds a fresh client for siteUrl + ENDPOINT_PATH and attaches the
 * module's token when one is stored. Callers usually run loadModuleInfo first, since the feature
 * flags and the forum tree come from it. Answers arrive as untyped maps and arrays and are read by
 * the helpers at the end, so absent or mistyped values become null, 0, false or empty lists.
 */
package app.core.service;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.AppDatabase;
import com.appyet.data.Module;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.data.forum.ConversationPage;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumUser;
import app.core.data.forum.StatisticsData;
import app.core.data.forum.Topic;
import app.core.service.ServiceResult.ApiResult;
import app.core.service.ServiceResult.SubscribeResult;

/**
 * The forum modules' client: talks XML-RPC to each module's forum server and keeps the modules'
 * state (settings, forum tree, signed-in user) and their sessions.
 *
 * The server address is the module's address; the setting "ForumServerUrl" (a system property,
 * or the default SharedPreferences) replaces it, for runs and tests against the local stand-in.
 * A sign-in gives a session token, sent with each later call as the HTTP basic password.
 *
 * Calls that return lists throw ForumException when the server refuses or cannot be reached;
 * calls that return an ApiResult or SubscribeResult report it in the result instead.
 */
public class ForumService {
    /**
     * Read only when a module is first created, so changing it later does not move a module
     * already in the map.
     */
    public static final String SERVER_URL_SETTING = "ForumServerUrl";
    /** Where the XML-RPC endpoint lies under the forum's address. */
    public static final String ENDPOINT_PATH = "/mobiquo/mobiquo.php";

    /**
     * Unchecked, so it passes through the list methods to their callers; the methods returning
     * ApiResult catch it as a RuntimeException and keep only its message.
     */
    public static class ForumException extends RuntimeException {
        public ForumException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final Context context;
    /**
     * One ForumModule per id for the service's whole life; concurrent so that calls from several
     * threads can share it.
     */
    private final Map<Long, ForumModule> modules = new ConcurrentHashMap<>();
    /**
     * A session token per module id. isLoggedIn and loadSession treat an entry here as signed in,
     * and call sends it with each request.
     */
    private final Map<Long, String> sessions = new ConcurrentHashMap<>();
    /** The module last asked for: login and isLoggedIn, which take no module id, act on it. */
    private volatile long currentModuleId;

    public ForumService(Context context) {
        this.context = context;
    }

    // ---- modules and sessions ------------------------------------------------------------

    /** The module's state, made on first use. No network. */
    public ForumModule getForumModule(long moduleId) {
        // Every lookup, including those inside other methods, moves currentModuleId, so the login
        // without a module id targets whichever module was touched last. computeIfAbsent resolves
        // the address only once per id.
        currentModuleId = moduleId;
        return modules.computeIfAbsent(moduleId, id -> new ForumModule(id, serverAddress(id)));
    }

    /** Loads the server's settings and the forum tree into the module. */
    public ForumModule loadModuleInfo(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        // The answer is copied, and a refusal is not checked here. A non-struct answer stores an
        // empty map, so every flag reads false. If get_forum then fails, info is already replaced
        // but forums keeps the old tree.
        module.info = new HashMap<>(struct(call(module, "get_config")));
        module.forums = forums(call(module, "get_forum"));
        return module;
    }

    public boolean isLoggedIn() {
        // A local check only: the server is not asked whether the token still works.
        return sessions.containsKey(currentModuleId);
    }

    /** Signs in to the module last asked for. */
    public ApiResult<ForumUser> login(String userName, String password) {
        return login(currentModuleId, userName, password);
    }

    /** Checks the name and password with the server; on success keeps the session and the user. */
    public ApiResult<ForumUser> login(long moduleId, String userName, String password) {
        // Refused with a null message and no network call; an empty password is still sent.
        if (TextUtils.isEmpty(userName) || password == null) {
            return ApiResult.fail(null);
        }
        ForumModule module = getForumModule(moduleId);
        try {
            // The old token is dropped first, so the login request goes without it; after a
            // refusal or an error the module has no session.
            sessions.remove(moduleId);
            Map<String, Object> answer = struct(call(module, "login", userName, password));
            if (!ok(answer)) {
                return ApiResult.fail(text(answer, "result_text"));
            }
            sessions.put(moduleId, text(answer, "token"));
            // The user is read from the login answer's user_id, username and icon_url.
            module.signedInUser = user(answer);
            return ApiResult.ok(module.signedInUser);
        } catch (RuntimeException e) {
            return ApiResult.fail(e.getMessage());
        }
    }

    /** Fills the module's signed-in user from the session, or clears it when there is none. */
    public void loadSession(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        // Without a token there is no call; the user is simply cleared.
        if (!sessions.containsKey(moduleId)) {
            module.signedInUser = null;
            return;
        }
        // A network failure throws ForumException out of this method and keeps the token; only a
        // refusal drops it.
        Map<String, Object> answer = struct(call(module, "get_user_info"));
        if (ok(answer)) {
            module.signedInUser = user(answer);
        } else {
            // the server no longer knows the session
            sessions.remove(moduleId);
            module.signedInUser = null;
        }
    }

    /** Ends the session on the server. Never throws. */
    public boolean signOut(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        try {
            // The finally block runs on this early return too, so the user is cleared even when
            // there was no session.
            if (!sessions.containsKey(moduleId)) {
                return false;
            }
            // The token is still in sessions at this point, so the logout request carries it; the
            // result is whatever the server answers.
            return ok(struct(call(module, "logout_user")));
        } catch (RuntimeException e) {
            return false;
        } finally {
            sessions.remove(moduleId);
            module.signedInUser = null;
        }
    }

    /** Forgets every session and signed-in user, on this side only. */
    public void clearSessions() {
        // Modules, their forum trees and their cached subscriptions stay; only tokens and users
        // are dropped.
        sessions.clear();
        for (ForumModule module : modules.values()) {
            module.signedInUser = null;
        }
    }

    // ---- forums ----------------------------------------------------------------------------

    /** Finds a forum in the module's loaded tree. No network. */
    public Forum getForum(long moduleId, String forumId) {
        // Searches depth-first through the tree that loadModuleInfo loaded; null before that load
        // or for an unknown id.
        return find(getForumModule(moduleId).forums, forumId);
    }

    /** The signed-in user's subscribed forums, fetched once until clearSubscriptions. */
    public List<Forum> getSubscribedForums(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        // checked throws on a refusal before the cache is set, so a failed fetch is retried next
        // time; an empty list is cached like any other.
        if (module.subscribedForums == null) {
            Map<String, Object> answer = checked(call(module, "get_subscribed_forum"));
            module.subscribedForums = forums(answer.get("forums"));
        }
        return module.subscribedForums;
    }

    /** Drops the subscriptions fetched so far, so the next load asks the server again. No network. */
    public void clearSubscriptions(long moduleId) {
        getForumModule(moduleId).subscribedForums = null;
    }

    /** Marks the subscribed topics and the topics of subscribed forums read. */
    public boolean markSubscriptionsRead(long moduleId) {
        // checked already throws ForumException on a refusal, so this returns true or throws.
        return ok(checked(call(getForumModule(moduleId), "mark_subscriptions_read")));
    }

    // ---- topic lists -----------------------------------------------------------------------

    /** A forum's topics, page by page; mode "TOP" gives the sticky ones, "ANN" the announcements. */
    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) {
        // Pages count from 0, so page 2 of size 20 asks for items 40 to 59. A null mode is sent as
        // an empty string.
        return topicPage(moduleId, "get_topic", forumId, first(page, pageSize), last(page, pageSize), mode == null ? "" : mode);
    }

    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) {
        return topicPage(moduleId, "get_subscribed_topic", first(page, pageSize), last(page, pageSize));
    }

    /** Topics the user posted in; with no user given, the signed-in user. */
    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) {
        // Plain XML-RPC has no null value, so missing names and ids are sent as empty strings.
        return topicPage(moduleId, "get_participated_topic", nonNull(userName), nonNull(userId), first(page, pageSize), last(page, pageSize));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) {
        return topicPage(moduleId, "get_unread_topic", first(page, pageSize), last(page, pageSize));
    }

    /** The latest topics of the whole forum. */
    public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) {
        return topicPage(moduleId, "get_latest_topic", first(page, pageSize), last(page, pageSize));
    }

    /** Topics whose title or posts hold every word of the query. */
    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) {
        return topicPage(moduleId, "search_topic", nonNull(query), first(page, pageSize), last(page, pageSize));
    }

    /**
     * No paging here. Unlike the list calls above, a failure comes back as ApiResult.fail carrying
     * the error's message.
     */
    public ApiResult<List<Topic>> getTopicsStartedBy(long moduleId, String userName, String userId) {
        return topicResult(moduleId, "get_user_topic", nonNull(userName), nonNull(userId));
    }

    public ApiResult<List<Topic>> getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return topicResult(moduleId, "get_user_reply_post", nonNull(userName), nonNull(userId));
    }

    public SubscribeResult subscribeTopic(long moduleId, String topicId) {
        // Both outcomes come back in the SubscribeResult, never as an exception.
        return subscription(moduleId, "subscribe_topic", topicId);
    }

    public SubscribeResult unsubscribeTopic(long moduleId, String topicId) {
        return subscription(moduleId, "unsubscribe_topic", topicId);
    }

    // ---- forms -------------------------------------------------------------------------------

    /** Starts a topic; data is the new topic's id. */
    public ApiResult<String> newTopic(long moduleId, String forumId, String subject, String body) {
        // On success, data is the answer's topic_id as text; on a refusal, the message is the
        // answer's result_text.
        return idResult(moduleId, "new_topic", "topic_id", nonNull(forumId), nonNull(subject), nonNull(body));
    }

    /** Starts a conversation with the named users; data is the new conversation's id. */
    public ApiResult<String> newConversation(long moduleId, List<String> recipients, String subject, String body) {
        // The recipients are sent as one XML-RPC array argument; a null list sends an empty array.
        Object[] names = recipients == null ? new Object[0] : recipients.toArray();
        return idResult(moduleId, "new_conversation", "conv_id", names, nonNull(subject), nonNull(body));
    }

    // ---- statistics and conversations --------------------------------------------------------

    public ApiResult<StatisticsData> getStatistics(long moduleId) {
        try {
            // A counter that is missing or not a number stays null; an answer without guest_online
            // leaves guestOnline null while the other counters fill.
            Map<String, Object> answer = checked(call(getForumModule(moduleId), "get_board_stat"));
            StatisticsData data = new StatisticsData();
            data.totalThreads = integer(answer, "total_threads");
            data.totalPosts = integer(answer, "total_posts");
            data.totalMembers = integer(answer, "total_members");
            data.activeMembers = integer(answer, "active_members");
            data.totalOnline = integer(answer, "total_online");
            data.guestOnline = integer(answer, "guest_online");
            return ApiResult.ok(data);
        } catch (RuntimeException e) {
            return ApiResult.fail(e.getMessage());
        }
    }

    public ApiResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        try {
            // Uses the same zero-based paging as the topic lists; a refusal or failure becomes
            // ApiResult.fail.
            Map<String, Object> answer = checked(call(getForumModule(moduleId), "get_conversations", first(page, pageSize), last(page, pageSize)));
            ConversationPage result = new ConversationPage();
            // A missing list gives an empty page that still counts as success.
            for (Object item : array(answer.get("list"))) {
                Map<String, Object> c = struct(item);
                ForumConversation conversation = new ForumConversation();
                conversation.id = text(c, "conv_id");
                conversation.title = text(c, "conv_subject");
                conversation.author = text(c, "starter_id");
                // last_conv_time must be an XML-RPC dateTime; any other type throws
                // ClassCastException, which the catch turns into a failure.
                conversation.date = (Date) c.get("last_conv_time");
                Map<String, Object> participants = struct(c.get("participants"));
                for (Map.Entry<String, Object> p : participants.entrySet()) {
                    // Each participant's struct is copied into its own map, keyed by the user id
                    // the server gave.
                    conversation.userInfo.put(p.getKey(), new HashMap<>(struct(p.getValue())));
                }
                result.conversations.add(conversation);
            }
            return ApiResult.ok(result);
        } catch (RuntimeException e) {
            return ApiResult.fail(e.getMessage());
        }
    }

    // ---- the server's address ------------------------------------------------------------------

    /** The setting when given, else the module's own address; either may end in ENDPOINT_PATH. */
    private String serverAddress(long moduleId) {
        // The order is system property, then the preference, then the module's stored link.
        // Trailing slashes are stripped before the endpoint path, so a site address followed by
        // "/mobiquo/mobiquo.php/" ends up as the bare site address.
        String address = System.getProperty(SERVER_URL_SETTING);
        if (TextUtils.isEmpty(address)) {
            address = PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_URL_SETTING, null);
        }
        // If all three are empty the address is null, and call then fails for that module.
        if (TextUtils.isEmpty(address)) {
            address = moduleLink(moduleId);
        }
        // the site's address: without the endpoint's path when it was given with it
        return address == null ? null : address.replaceAll("/+$", "").replaceFirst(ENDPOINT_PATH + "$", "");
    }

    private String moduleLink(long moduleId) {
        // Null when the application context is not ApplicationContext, when its database is null,
        // or when no module has this id.
        if (!(context.getApplicationContext() instanceof ApplicationContext)) {
            return null;
        }
        AppDatabase database = ((ApplicationContext) context.getApplicationContext()).database;
        Module module = database == null ? null : database.getModule(moduleId);
        return module == null ? null : module.getLink();
    }

    // ---- calls -----------------------------------------------------------------------------------

    private Object call(ForumModule module, String method, Object... params) {
        // Checked before any network work, so a module with no address fails at once with
        // ForumException.
        if (TextUtils.isEmpty(module.siteUrl)) {
            throw new ForumException("The forum module has no server address", null);
        }
        try {
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            // A new config and client are built on every call, so a token stored or removed takes
            // effect with the next request.
            config.setServerURL(new URL(module.siteUrl + ENDPOINT_PATH));
            // In milliseconds: 15 s to connect and 30 s for the reply.
            config.setConnectionTimeout(15000);
            config.setReplyTimeout(30000);
            String token = sessions.get(module.moduleId);
            // With a token, HTTP basic auth sends the user name "session" and the token as the
            // password; without one, no credentials are sent.
            if (token != null) {
                config.setBasicUserName("session");
                config.setBasicPassword(token);
            }
            XmlRpcClient client = new XmlRpcClient();
            client.setConfig(config);
            return client.execute(method, params);
        } catch (XmlRpcException | MalformedURLException e) {
            throw new ForumException(e.getMessage(), e);
        }
    }

    private List<Topic> topicPage(long moduleId, String method, Object... params) {
        ForumModule module = getForumModule(moduleId);
        // checked throws on a refusal; a missing "topics" entry gives an empty list.
        return topics(module, checked(call(module, method, params)).get("topics"));
    }

    private ApiResult<List<Topic>> topicResult(long moduleId, String method, Object... params) {
        try {
            // Turns any exception thrown by topicPage into ApiResult.fail with its message.
            return ApiResult.ok(topicPage(moduleId, method, params));
        } catch (RuntimeException e) {
            return ApiResult.fail(e.getMessage());
        }
    }

    private SubscribeResult subscription(long moduleId, String method, String topicId) {
        SubscribeResult result = new SubscribeResult();
        try {
            // A null topic id is sent as an empty string.
            Map<String, Object> answer = struct(call(getForumModule(moduleId), method, nonNull(topicId)));
            result.success = ok(answer);
            // The message is the server's result_text whatever the outcome, and may be null.
            result.message = text(answer, "result_text");
        } catch (RuntimeException e) {
            // After an error, success is left unset and message holds the error's text.
            result.message = e.getMessage();
        }
        return result;
    }

    private ApiResult<String> idResult(long moduleId, String method, String idKey, Object... params) {
        try {
            Map<String, Object> answer = struct(call(getForumModule(moduleId), method, params));
            // The id is read under idKey, for example conv_id for a new conversation.
            return ok(answer) ? ApiResult.ok(text(answer, idKey)) : ApiResult.fail(text(answer, "result_text"));
        } catch (RuntimeException e) {
            return ApiResult.fail(e.getMessage());
        }
    }

    /** The answer as a struct, or ForumException with the server's text when it says no. */
    private static Map<String, Object> checked(Object answer) {
        // A non-struct answer becomes an empty map, which ok treats as success, so this returns it
        // without throwing.
        Map<String, Object> map = struct(answer);
        if (!ok(map)) {
            throw new ForumException(text(map, "result_text"), null);
        }
        return map;
    }

    // ---- reading the server's answers --------------------------------------------------------------

    private ArrayList<Topic> topics(ForumModule module, Object list) {
        ArrayList<Topic> topics = new ArrayList<>();
        for (Object item : array(list)) {
            Map<String, Object> t = struct(item);
            Topic topic = new Topic();
            topic.forumId = text(t, "forum_id");
            topic.topicId = text(t, "topic_id");
            topic.title = text(t, "topic_title");
            topic.sticky = flag(t, "is_sticky");
            topic.announcement = flag(t, "is_announcement");
            topic.closed = flag(t, "is_closed");
            topic.deleted = flag(t, "is_deleted");
            // hidden is taken from new_post.
            topic.hidden = flag(t, "new_post");
            topic.subscribed = flag(t, "is_subscribed");
            topic.viewCount = number(t, "view_number");
            topic.replyCount = number(t, "reply_number");
            topic.likeCount = number(t, "like_count");
            topic.authorName = text(t, "topic_author_name");
            topic.authorAlt = text(t, "topic_author_display_name");
            topic.authorFallback = text(t, "post_author_name");
            topic.createdDate = (Date) t.get("post_time");
            topic.updatedDate = (Date) t.get("last_reply_time");
            topic.shortContent = text(t, "short_content");
            topic.avatarUrl = text(t, "icon_url");
            topic.lastPostAuthor = text(t, "last_reply_author_name");
            topic.lastPostDate = topic.updatedDate;
            String lastPostId = text(t, "last_post_id");
            // Post links are built as siteUrl + "/showpost.php?p=" + id, so last_post_id 123 gives
            // siteUrl/showpost.php?p=123; a missing id gives null.
            topic.lastPostUrl = lastPostId == null ? null : module.siteUrl + "/showpost.php?p=" + lastPostId;
            topic.firstPostId = text(t, "first_post_id");
            // The first-post fields repeat the topic's own title, author and creation time, just
            // as lastPostDate repeats updatedDate.
            topic.firstPostTitle = topic.title;
            topic.firstPostAuthor = topic.authorName;
            topic.firstPostUrl = topic.firstPostId == null ? null : module.siteUrl + "/showpost.php?p=" + topic.firstPostId;
            topic.firstPostDate = topic.createdDate;
            topics.add(topic);
        }
        return topics;
    }

    private static List<Forum> forums(Object list) {
        List<Forum> forums = new ArrayList<>();
        for (Object item : array(list)) {
            Map<String, Object> f = struct(item);
            Forum forum = new Forum();
            forum.forumId = text(f, "forum_id");
            forum.title = text(f, "forum_name");
            forum.description = text(f, "description");
            forum.unread = flag(f, "new_post");
            // hidden copies unread.
            forum.hidden = forum.unread;
            // Recurses into each entry's child list; a forum without one gets an empty list and
            // hasSubforums false.
            forum.subforums = forums(f.get("child"));
            forum.hasSubforums = !forum.subforums.isEmpty();
            forums.add(forum);
        }
        return forums;
    }

    private static Forum find(List<Forum> forums, String forumId) {
        if (forums == null || forumId == null) {
            return null;
        }
        // Pre-order: a forum is checked before its subforums, so when ids repeat, the first one
        // met wins.
        for (Forum forum : forums) {
            if (forumId.equals(forum.forumId)) {
                return forum;
            }
            Forum found = find(forum.subforums, forumId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ForumUser user(Map<String, Object> answer) {
        ForumUser user = new ForumUser();
        user.userId = text(answer, "user_id");
        user.userName = text(answer, "username");
        user.avatarUrl = text(answer, "icon_url");
        return user;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> struct(Object value) {
        // Anything that is not a Map becomes a fresh empty map, so callers never get null, though
        // anything written to that map goes nowhere.
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
    }

    private static Object[] array(Object value) {
        // Apache XML-RPC returns arrays as Object[]; anything else, null included, reads as empty.
        return value instanceof Object[] ? (Object[]) value : new Object[0];
    }

    private static boolean ok(Map<String, Object> answer) {
        // Only an explicit Boolean false means refusal; a missing result key counts as success.
        return !Boolean.FALSE.equals(answer.get("result"));
    }

    private static String text(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // byte[] values, which is how XML-RPC base64 arrives, decode as UTF-8; other values use
        // toString, so Integer 42 gives "42".
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? null : value.toString();
    }

    private static boolean flag(Map<String, Object> map, String key) {
        // Only a Boolean true counts; the string "true" or the integer 1 reads as false.
        return Boolean.TRUE.equals(map.get(key));
    }

    private static int number(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // Anything that is not a number gives 0; a Double 3.7 truncates to 3.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static Integer integer(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // Like number, but gives null where number gives 0, so StatisticsData can tell a missing
        // counter from zero.
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static int first(int page, int pageSize) {
        // Zero-based: page 0 of size 20 starts at item 0, page 3 at item 60.
        return page * pageSize;
    }

    private static int last(int page, int pageSize) {
        // The end is inclusive, so page 0 of size 20 ends at item 19; a pageSize of 0 gives an end
        // one below the start.
        return page * pageSize + pageSize - 1;
    }
}
