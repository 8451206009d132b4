package app.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumModule;
import app.core.data.forum.StatisticsData;
import app.core.data.forum.Topic;
import app.core.service.ServiceResult.ApiResult;
import forumserver.ForumServer;

/** The forum client against the forum server stand-in, on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ForumServiceTest {
    private static final long MODULE = 7;
    private ForumServer server;
    private ForumService service;

    @Before
    public void setUp() throws Exception {
        server = new ForumServer(Paths.get(ForumServer.DEFAULT_DATA));
        System.setProperty(ForumService.SERVER_URL_SETTING, "http://127.0.0.1:" + server.start(0));
        service = new ForumService(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty(ForumService.SERVER_URL_SETTING);
        server.stop();
    }

    private static List<String> ids(List<Topic> topics) {
        return topics.stream().map(t -> t.topicId).collect(Collectors.toList());
    }

    @Test
    public void signInChecksThePassword() {
        ForumModule module = service.getForumModule(MODULE);
        ApiResult<?> wrong = service.login("alice", "nope");
        assertFalse(wrong.success);
        assertEquals("Wrong user name or password", wrong.message);
        assertFalse(service.isLoggedIn());

        assertTrue(service.login("alice", "alice-secret").success);
        assertTrue(service.isLoggedIn());
        module.signedInUser = null;
        service.loadSession(MODULE);
        assertEquals("alice", module.signedInUser.userName);
        assertEquals("u1", module.signedInUser.userId);

        assertTrue(service.signOut(MODULE));
        assertFalse(service.isLoggedIn());
        assertNull(module.signedInUser);
    }

    @Test
    public void topicsComeInPagesWithStickiesAndAnnouncements() {
        ForumModule module = service.loadModuleInfo(MODULE);
        assertTrue(module.canSearch());
        assertTrue(service.getForum(MODULE, "1").hasSubforums);
        assertEquals("Introductions", service.getForum(MODULE, "11").title);

        assertEquals(List.of("201", "200", "202"), ids(service.getTopics(MODULE, "2", 0, 20, "TOP")));
        List<Topic> announcements = service.getTopics(MODULE, "2", 0, 20, "ANN");
        assertEquals(List.of("210"), ids(announcements));
        assertTrue(announcements.get(0).announcement);

        List<Topic> first = service.getTopics(MODULE, "2", 0, 20, "");
        assertEquals(20, first.size());
        assertTrue(first.stream().noneMatch(t -> t.sticky || t.announcement));
        assertEquals("144", first.get(0).topicId);
        assertTrue(first.get(0).closed);
        assertTrue(first.get(1).deleted);
        assertEquals(20, service.getTopics(MODULE, "2", 1, 20, "").size());
        assertEquals(5, service.getTopics(MODULE, "2", 2, 20, "").size());
    }

    @Test
    public void subscribedTopicsFollowSubscribe() {
        service.getForumModule(MODULE);
        assertFalse(service.subscribeTopic(MODULE, "105").success);
        service.login("alice", "alice-secret");
        assertEquals(List.of("101"), ids(service.getSubscribedTopics(MODULE, 0, 20)));

        assertTrue(service.subscribeTopic(MODULE, "105").success);
        assertEquals(List.of("105", "101"), ids(service.getSubscribedTopics(MODULE, 0, 20)));
        assertEquals("3", service.getSubscribedForums(MODULE).get(0).forumId);

        assertTrue(service.unsubscribeTopic(MODULE, "105").success);
        assertEquals(List.of("101"), ids(service.getSubscribedTopics(MODULE, 0, 20)));
    }

    @Test
    public void statisticsAreCountedFromTheData() {
        ApiResult<StatisticsData> result = service.getStatistics(MODULE);
        assertTrue(result.success);
        assertEquals(Integer.valueOf(51), result.data.totalThreads);
        assertEquals(Integer.valueOf(64), result.data.totalPosts);
        assertEquals(Integer.valueOf(2), result.data.totalMembers);
        assertEquals(Integer.valueOf(2), result.data.activeMembers);
        assertEquals(Integer.valueOf(12), result.data.totalOnline);
        assertEquals(Integer.valueOf(9), result.data.guestOnline);
    }

    @Test
    public void conversationsComeInPagesForTheSignedInUser() {
        service.getForumModule(MODULE);
        assertFalse(service.getConversations(MODULE, 0, 2).success);
        service.login("alice", "alice-secret");

        ApiResult<ConversationPage> page = service.getConversations(MODULE, 0, 2);
        assertTrue(page.success);
        assertEquals(List.of("c2", "c1"), page.data.conversations.stream().map(c -> c.id).collect(Collectors.toList()));
        ForumConversation meetUp = page.data.conversations.get(0);
        assertEquals("Meet-up", meetUp.title);
        assertEquals("u2", meetUp.author);
        assertEquals("bob", new String((byte[]) meetUp.userInfo.get("u2").get("username"), StandardCharsets.UTF_8));
        assertTrue(((String) meetUp.userInfo.get("u1").get("icon_url")).endsWith("alice.png"));

        assertEquals(1, service.getConversations(MODULE, 1, 2).data.conversations.size());
    }
}
