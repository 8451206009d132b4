/*
 * Reads RSS 2.0 documents: parseItems returns null unless the root is rss with a channel child,
 * and takes only the channel's direct item children. Enclosure data is read only when an item has
 * an enclosure element. The duration matches itunes:duration by local name; when it is absent,
 * parseDuration gives null.
 */
package app.parser.feed;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/** RSS 2.0: rss/channel/item, with enclosure and itunes:duration for media. */
public class RssParser extends FeedParser {
    public RssParser(Context context) {
    }

    @Override
    protected List<FeedItem> parseItems(Element root, Feed feed) {
        Element channel = child(root, "channel");
        if (!is(root, "rss") || channel == null) {
            return null;
        }
        if (feed.getTitle() == null) {
            feed.setTitle(text(channel, "title"));
        }
        List<FeedItem> items = new ArrayList<>();
        for (Element e : children(channel, "item")) {
            FeedItem item = newItem(text(e, "guid"), text(e, "title"), text(e, "link"),
                    text(e, "description"), text(e, "pubDate"));
            Element enclosure = child(e, "enclosure");
            if (enclosure != null) {
                item.setEnclosureLink(enclosure.getAttribute("url"));
                // A duration that isn't a number throws here, and parse then reports the whole
                // feed as Failed.
                item.setEnclosureDuration(parseDuration(text(e, "duration")));
            }
            items.add(item);
        }
        return items;
    }
}
