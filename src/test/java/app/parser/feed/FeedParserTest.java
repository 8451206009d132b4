package app.parser.feed;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    private HttpServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = SampleServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        SampleServer.stop(server);
    }

    private static FeedParseResult parse(FeedParser parser, String path, String lastModified) {
        Feed feed = new Feed();
        feed.setLink("https://feeds.example.invalid" + path);
        feed.setLastModified(lastModified);
        return parser.parse(feed);
    }

    private static long time(String iso) {
        return Instant.parse(iso).toEpochMilli();
    }

    @Test
    public void rssReadsItemsWithEnclosures() {
        FeedParseResult result = parse(new RssParser(context), "/podcast.rss", null);
        assertEquals(FeedParseResult.Outcome.Success, result.getOutcome());
        assertEquals("Deal Talk Podcast", result.getFeed().getTitle());
        List<FeedItem> items = result.getFeed().getFeedItems();
        assertEquals(3, items.size());
        FeedItem first = items.get(0);
        assertEquals("episode-1", first.getGuid());
        assertEquals("https://feeds.example.invalid/media/episode-1.mp3", first.getEnclosureLink());
        assertEquals(Integer.valueOf(750), first.getEnclosureDuration());
        assertEquals(time("2024-04-29T08:00:00Z"), first.getPubDate());
        assertEquals(Integer.valueOf(540), items.get(2).getEnclosureDuration());
    }

    @Test
    public void atomReadsEntries() {
        FeedParseResult result = parse(new AtomParser(context), "/coupons.atom", null);
        assertEquals(FeedParseResult.Outcome.Success, result.getOutcome());
        List<FeedItem> items = result.getFeed().getFeedItems();
        assertEquals(3, items.size());
        assertEquals("urn:example:coupon:2002", items.get(1).getGuid());
        assertEquals("https://coupons.example.invalid/free-shipping-25", items.get(1).getLink());
        assertEquals("Tuesdays only, code BOGO.", items.get(2).getDescription());
        assertEquals(time("2024-05-03T12:00:00Z"), items.get(2).getPubDate());
    }

    @Test
    public void rdfReadsItems() {
        FeedParseResult result = parse(new RdfParser(context), "/stores.rdf", null);
        assertEquals(FeedParseResult.Outcome.Success, result.getOutcome());
        List<FeedItem> items = result.getFeed().getFeedItems();
        assertEquals(3, items.size());
        assertEquals("https://stores.example.invalid/contoso-opening", items.get(0).getGuid());
        assertEquals("Fabrikam closing sale", items.get(1).getTitle());
        assertEquals(time("2024-05-07T08:00:00Z"), items.get(2).getPubDate());
    }

    @Test
    public void notModifiedGivesNoChange() {
        FeedParseResult result = parse(new RssParser(context), "/deals.rss", "Wed, 01 May 2024 00:00:00 GMT");
        assertEquals(FeedParseResult.Outcome.NoChange, result.getOutcome());
    }
}
