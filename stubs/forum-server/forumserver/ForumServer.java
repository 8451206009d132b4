// Stand-in for the forum's server (which cannot be had here): a small XML-RPC forum server.
package forumserver;

import com.google.gson.Gson;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A stand-in for the forum's server: the forum module's XML-RPC API (the calls of the app's
 * app.core.service.ForumService), served by the Apache XML-RPC web server on 127.0.0.1 and
 * answered from a data file (forum-data.json beside this folder) held in memory: forums, topics
 * with their posts, users with passwords, subscriptions, read topics, conversations and the
 * online counters. Sign-in checks the stored password and gives a session token, which later
 * calls send as the HTTP basic password. Changes (subscriptions, new topics, ...) last as long as
 * the server runs.
 *
 * Run: java -cp ... forumserver.ForumServer PORT [DATA_FILE]
 */
public class ForumServer {

    static class Data {
        Map<String, Object> config = new HashMap<>();
        List<User> users = new ArrayList<>();
        List<ForumRec> forums = new ArrayList<>();
        List<TopicRec> topics = new ArrayList<>();
        List<Conversation> conversations = new ArrayList<>();
        Online online = new Online();
    }

    static class User {
        String id;
        String name;
        String password;
        String avatar;
        Set<String> subscribedTopics = new LinkedHashSet<>();
        Set<String> subscribedForums = new LinkedHashSet<>();
        Set<String> readTopics = new LinkedHashSet<>();
    }

    static class ForumRec {
        String id;
        String parent;
        String title;
        String description;
    }

    static class TopicRec {
        String id;
        String forum;
        String title;
        int views;
        int likes;
        boolean sticky;
        boolean announcement;
        boolean closed;
        boolean deleted;
        /** The first post is the topic's own. */
        List<Post> posts = new ArrayList<>();

        Date lastDate() {
            return date(posts.get(posts.size() - 1).date);
        }
    }

    static class Post {
        String author;
        String date;
        String text;
    }

    static class Conversation {
        String id;
        String title;
        List<String> participants = new ArrayList<>();
        List<Post> messages = new ArrayList<>();
    }

    static class Online {
        int members;
        int guests;
    }

    public static final String DEFAULT_DATA = "stubs/forum-server/forum-data.json";

    private final Data data;
    /** Session token to user id. */
    private final Map<String, String> sessions = new HashMap<>();
    private WebServer webServer;
    private int nextId;

    public ForumServer(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        }
        for (TopicRec topic : data.topics) {
            nextId = Math.max(nextId, Integer.parseInt(topic.id) + 1);
        }
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free port. Returns the port. */
    public int start(int port) throws IOException {
        webServer = new WebServer(port, InetAddress.getByName("127.0.0.1"));
        webServer.getXmlRpcServer().setHandlerMapping(name -> this::handle);
        webServer.start();
        return webServer.getPort();
    }

    /** Returns once connections are refused: the listener closes its socket only after its next accept. */
    public void stop() {
        int port = webServer.getPort();
        webServer.shutdown();
        while (true) {
            try {
                new Socket("127.0.0.1", port).close();
            } catch (IOException refused) {
                return;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path file = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        ForumServer server = new ForumServer(file);
        System.out.println("Forum server stand-in on http://127.0.0.1:" + server.start(port) + " with " + file);
    }

    // ---- dispatch ---------------------------------------------------------------------------------

    private synchronized Object handle(XmlRpcRequest request) throws XmlRpcException {
        User user = null;
        if (request.getConfig() instanceof XmlRpcHttpRequestConfig) {
            String token = ((XmlRpcHttpRequestConfig) request.getConfig()).getBasicPassword();
            user = token == null ? null : userById(sessions.get(token));
        }
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = request.getParameter(i);
        }
        String method = request.getMethodName();
        switch (method) {
            case "get_config":
                return ok(new HashMap<>(data.config));
            case "get_forum":
                return forumTree(null, user);
            case "login":
                return login(str(p[0]), str(p[1]));
            case "logout_user":
                if (request.getConfig() instanceof XmlRpcHttpRequestConfig) {
                    sessions.remove(((XmlRpcHttpRequestConfig) request.getConfig()).getBasicPassword());
                }
                return ok(new HashMap<>());
            case "get_user_info":
                return user == null ? fail("Not signed in") : userStruct(ok(new HashMap<>()), user);
            case "get_board_stat":
                return statistics();
            case "get_topic":
                return forumTopics(str(p[0]), num(p[1]), num(p[2]), str(p[3]), user);
            case "get_latest_topic":
                return topicPage(t -> !t.deleted, num(p[0]), num(p[1]), user);
            case "search_topic":
                return search(str(p[0]), num(p[1]), num(p[2]), user);
            case "get_participated_topic":
            case "get_user_topic":
            case "get_user_reply_post":
                return userTopics(method, p, user);
            default:
                break;
        }
        // the rest needs a signed-in user
        if (user == null) {
            return fail("Please sign in first");
        }
        User u = user;
        switch (method) {
            case "get_subscribed_topic":
                return topicPage(t -> !t.deleted && u.subscribedTopics.contains(t.id), num(p[0]), num(p[1]), u);
            case "get_unread_topic":
                return topicPage(t -> !t.deleted && !u.readTopics.contains(t.id), num(p[0]), num(p[1]), u);
            case "get_subscribed_forum":
                return subscribedForums(u);
            case "mark_subscriptions_read":
                for (TopicRec t : data.topics) {
                    if (u.subscribedTopics.contains(t.id) || u.subscribedForums.contains(t.forum)) {
                        u.readTopics.add(t.id);
                    }
                }
                return ok(new HashMap<>());
            case "subscribe_topic":
            case "unsubscribe_topic":
                return subscribe(u, str(p[0]), method.equals("subscribe_topic"));
            case "new_topic":
                return newTopic(u, str(p[0]), str(p[1]), str(p[2]));
            case "get_conversations":
                return conversations(u, num(p[0]), num(p[1]));
            case "new_conversation":
                return newConversation(u, (Object[]) p[0], str(p[1]), str(p[2]));
            default:
                throw new XmlRpcException("No such method: " + method);
        }
    }

    // ---- calls ------------------------------------------------------------------------------------

    private Map<String, Object> login(String name, String password) {
        for (User user : data.users) {
            if (user.name.equalsIgnoreCase(name) && user.password.equals(password)) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, user.id);
                Map<String, Object> answer = userStruct(ok(new HashMap<>()), user);
                answer.put("token", token);
                return answer;
            }
        }
        return fail("Wrong user name or password");
    }

    private Map<String, Object> statistics() {
        List<TopicRec> live = data.topics.stream().filter(t -> !t.deleted).collect(Collectors.toList());
        Set<String> active = new LinkedHashSet<>();
        int posts = 0;
        for (TopicRec t : live) {
            posts += t.posts.size();
            for (Post post : t.posts) {
                active.add(post.author);
            }
        }
        Map<String, Object> answer = ok(new HashMap<>());
        answer.put("total_threads", live.size());
        answer.put("total_posts", posts);
        answer.put("total_members", data.users.size());
        answer.put("active_members", active.size());
        answer.put("total_online", data.online.members + data.online.guests);
        answer.put("guest_online", data.online.guests);
        return answer;
    }

    /** A forum's topics: mode "TOP" the sticky ones, "ANN" the announcements, else the others. */
    private Map<String, Object> forumTopics(String forumId, int first, int last, String mode, User user) {
        if (forum(forumId) == null) {
            return fail("No such forum");
        }
        Predicate<TopicRec> inForum = t -> t.forum.equals(forumId);
        if ("TOP".equals(mode)) {
            return topicPage(inForum.and(t -> t.sticky), first, last, user);
        } else if ("ANN".equals(mode)) {
            return topicPage(inForum.and(t -> t.announcement), first, last, user);
        }
        return topicPage(inForum.and(t -> !t.sticky && !t.announcement), first, last, user);
    }

    private Map<String, Object> search(String query, int first, int last, User user) {
        if (user == null && !Boolean.TRUE.equals(data.config.get("guest_search"))) {
            return fail("Please sign in to search");
        }
        if (query.trim().isEmpty()) {
            return fail("Enter words to search for");
        }
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        return topicPage(t -> {
            if (t.deleted) {
                return false;
            }
            StringBuilder text = new StringBuilder(t.title);
            for (Post post : t.posts) {
                text.append(' ').append(post.text);
            }
            String all = text.toString().toLowerCase(Locale.ROOT);
            for (String word : words) {
                if (!all.contains(word)) {
                    return false;
                }
            }
            return true;
        }, first, last, user);
    }

    /** Topics the named user (else the signed-in one) posted in, started, or replied to. */
    private Map<String, Object> userTopics(String method, Object[] p, User user) {
        User target = userById(str(p[1]));
        if (target == null) {
            target = userByName(str(p[0]));
        }
        if (target == null) {
            target = user;
        }
        if (target == null) {
            return fail("No such user");
        }
        String id = target.id;
        if (method.equals("get_participated_topic")) {
            return topicPage(t -> !t.deleted && t.posts.stream().anyMatch(post -> post.author.equals(id)), num(p[2]), num(p[3]), user);
        } else if (method.equals("get_user_topic")) {
            return topicPage(t -> !t.deleted && t.posts.get(0).author.equals(id), 0, 49, user);
        }
        return topicPage(t -> !t.deleted && t.posts.subList(1, t.posts.size()).stream().anyMatch(post -> post.author.equals(id)), 0, 49, user);
    }

    private Map<String, Object> subscribedForums(User user) {
        List<Object> forums = new ArrayList<>();
        for (ForumRec forum : data.forums) {
            if (user.subscribedForums.contains(forum.id)) {
                forums.add(forumStruct(forum, user));
            }
        }
        Map<String, Object> answer = ok(new HashMap<>());
        answer.put("forums", forums.toArray());
        return answer;
    }

    private Map<String, Object> subscribe(User user, String topicId, boolean subscribe) {
        if (topic(topicId) == null) {
            return fail("No such topic");
        }
        if (subscribe) {
            user.subscribedTopics.add(topicId);
        } else {
            user.subscribedTopics.remove(topicId);
        }
        return ok(new HashMap<>());
    }

    private Map<String, Object> newTopic(User user, String forumId, String subject, String body) {
        if (forum(forumId) == null) {
            return fail("No such forum");
        }
        if (subject.trim().isEmpty() || body.trim().isEmpty()) {
            return fail("A topic needs a subject and a message");
        }
        TopicRec topic = new TopicRec();
        topic.id = String.valueOf(nextId++);
        topic.forum = forumId;
        topic.title = subject.trim();
        topic.posts.add(post(user, body));
        data.topics.add(topic);
        user.readTopics.add(topic.id);
        Map<String, Object> answer = ok(new HashMap<>());
        answer.put("topic_id", topic.id);
        return answer;
    }

    private Map<String, Object> conversations(User user, int first, int last) {
        List<Conversation> mine = data.conversations.stream()
                .filter(c -> c.participants.contains(user.id))
                .sorted(Comparator.comparing((Conversation c) -> date(c.messages.get(c.messages.size() - 1).date)).reversed())
                .collect(Collectors.toList());
        List<Object> list = new ArrayList<>();
        for (Conversation c : page(mine, first, last)) {
            Map<String, Object> item = new HashMap<>();
            item.put("conv_id", c.id);
            item.put("conv_subject", c.title);
            item.put("starter_id", c.messages.get(0).author);
            item.put("last_conv_time", date(c.messages.get(c.messages.size() - 1).date));
            Map<String, Object> participants = new HashMap<>();
            for (String id : c.participants) {
                User participant = userById(id);
                Map<String, Object> info = new HashMap<>();
                info.put("username", participant.name.getBytes(StandardCharsets.UTF_8));
                if (participant.avatar != null && !participant.avatar.isEmpty()) {
                    info.put("icon_url", participant.avatar);
                }
                participants.put(id, info);
            }
            item.put("participants", participants);
            list.add(item);
        }
        Map<String, Object> answer = ok(new HashMap<>());
        answer.put("list", list.toArray());
        return answer;
    }

    private Map<String, Object> newConversation(User user, Object[] names, String subject, String body) {
        Conversation c = new Conversation();
        c.participants.add(user.id);
        for (Object name : names) {
            User recipient = userByName(str(name));
            if (recipient == null) {
                return fail("No such user: " + name);
            }
            if (!c.participants.contains(recipient.id)) {
                c.participants.add(recipient.id);
            }
        }
        if (c.participants.size() < 2 || subject.trim().isEmpty() || body.trim().isEmpty()) {
            return fail("A conversation needs a recipient, a subject and a message");
        }
        c.id = "c" + (data.conversations.size() + 1);
        c.title = subject.trim();
        c.messages.add(post(user, body));
        data.conversations.add(c);
        Map<String, Object> answer = ok(new HashMap<>());
        answer.put("conv_id", c.id);
        return answer;
    }

    // ---- building answers -------------------------------------------------------------------------

    /** The matching topics, latest activity first, from index first to last (both included). */
    private Map<String, Object> topicPage(Predicate<TopicRec> filter, int first, int last, User user) {
        List<TopicRec> all = data.topics.stream().filter(filter)
                .sorted(Comparator.comparing(TopicRec::lastDate).thenComparing(t -> Integer.parseInt(t.id)).reversed())
                .collect(Collectors.toList());
        List<Object> topics = new ArrayList<>();
        for (TopicRec topic : page(all, first, last)) {
            topics.add(topicStruct(topic, user));
        }
        Map<String, Object> answer = ok(new HashMap<>());
        answer.put("topics", topics.toArray());
        return answer;
    }

    private Map<String, Object> topicStruct(TopicRec t, User user) {
        Post firstPost = t.posts.get(0);
        Post lastPost = t.posts.get(t.posts.size() - 1);
        User author = userById(firstPost.author);
        Map<String, Object> s = new HashMap<>();
        s.put("forum_id", t.forum);
        s.put("topic_id", t.id);
        s.put("topic_title", t.title);
        s.put("topic_author_name", author.name);
        if (author.avatar != null && !author.avatar.isEmpty()) {
            s.put("icon_url", author.avatar);
        }
        s.put("post_time", date(firstPost.date));
        s.put("last_reply_time", date(lastPost.date));
        s.put("last_reply_author_name", userById(lastPost.author).name);
        s.put("first_post_id", t.id + "-1");
        s.put("last_post_id", t.id + "-" + t.posts.size());
        s.put("reply_number", t.posts.size() - 1);
        s.put("view_number", t.views);
        s.put("like_count", t.likes);
        String text = firstPost.text;
        s.put("short_content", text.length() > 100 ? text.substring(0, 100) : text);
        s.put("is_sticky", t.sticky);
        s.put("is_announcement", t.announcement);
        s.put("is_closed", t.closed);
        s.put("is_deleted", t.deleted);
        s.put("is_subscribed", user != null && user.subscribedTopics.contains(t.id));
        s.put("new_post", user != null && !user.readTopics.contains(t.id));
        return s;
    }

    private Object[] forumTree(String parentId, User user) {
        List<Object> forums = new ArrayList<>();
        for (ForumRec forum : data.forums) {
            if (parentId == null ? forum.parent == null : parentId.equals(forum.parent)) {
                forums.add(forumStruct(forum, user));
            }
        }
        return forums.toArray();
    }

    private Map<String, Object> forumStruct(ForumRec forum, User user) {
        Map<String, Object> s = new HashMap<>();
        s.put("forum_id", forum.id);
        s.put("forum_name", forum.title);
        s.put("description", forum.description == null ? "" : forum.description);
        s.put("new_post", user != null && hasUnread(forum.id, user));
        s.put("is_subscribed", user != null && user.subscribedForums.contains(forum.id));
        s.put("child", forumTree(forum.id, user));
        return s;
    }

    private boolean hasUnread(String forumId, User user) {
        for (TopicRec t : data.topics) {
            if (!t.deleted && t.forum.equals(forumId) && !user.readTopics.contains(t.id)) {
                return true;
            }
        }
        for (ForumRec child : data.forums) {
            if (forumId.equals(child.parent) && hasUnread(child.id, user)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> userStruct(Map<String, Object> s, User user) {
        s.put("user_id", user.id);
        s.put("username", user.name);
        if (user.avatar != null && !user.avatar.isEmpty()) {
            s.put("icon_url", user.avatar);
        }
        return s;
    }

    private static Map<String, Object> ok(Map<String, Object> s) {
        s.put("result", true);
        return s;
    }

    private static Map<String, Object> fail(String text) {
        Map<String, Object> s = new HashMap<>();
        s.put("result", false);
        s.put("result_text", text);
        return s;
    }

    private static Post post(User user, String body) {
        Post post = new Post();
        post.author = user.id;
        post.date = Instant.now().toString();
        post.text = body.trim();
        return post;
    }

    // ---- lookups ----------------------------------------------------------------------------------

    private User userById(String id) {
        for (User user : data.users) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        return null;
    }

    private User userByName(String name) {
        for (User user : data.users) {
            if (user.name.equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    private ForumRec forum(String id) {
        for (ForumRec forum : data.forums) {
            if (forum.id.equals(id)) {
                return forum;
            }
        }
        return null;
    }

    private TopicRec topic(String id) {
        for (TopicRec topic : data.topics) {
            if (topic.id.equals(id)) {
                return topic;
            }
        }
        return null;
    }

    private static <T> List<T> page(List<T> all, int first, int last) {
        int from = Math.max(0, Math.min(first, all.size()));
        int to = Math.max(from, Math.min(last + 1, all.size()));
        return all.subList(from, to);
    }

    private static Date date(String iso) {
        return Date.from(Instant.parse(iso));
    }

    private static String str(Object value) {
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? "" : value.toString();
    }

    private static int num(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(str(value));
    }
}
