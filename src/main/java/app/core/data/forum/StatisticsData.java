/*
 * Forum counters filled by ForumService.getStatistics. The boxed Integer fields let a missing
 * counter be told apart from zero.
 */
package app.core.data.forum;

/**
 * A forum's counters; a counter the server does not give stays null.
 */
public class StatisticsData {
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
