/*
 * Reads Atom documents: parseItems returns null unless the root's local name is feed. Each direct
 * entry child becomes a FeedItem whose link is the last link with rel alternate or no rel, since a
 * missing attribute reads as an empty string. Its enclosure is the last link with rel enclosure.
 * The summary falls back to content and the published date to updated; an empty but present
 * element gives an empty string and so is not replaced. The feed title is filled only when the
 * feed has none.
 */
package app.parser.feed;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/** Atom 1.0: feed/entry; the alternate link is the article's, an enclosure link its media. */
public class AtomParser extends FeedParser {
    public AtomParser(Context context) {
    }

    @Override
    protected List<FeedItem> parseItems(Element root, Feed feed) {
        if (!is(root, "feed")) {
            return null;
        }
        if (feed.getTitle() == null) {
            feed.setTitle(text(root, "title"));
        }
        List<FeedItem> items = new ArrayList<>();
        for (Element e : children(root, "entry")) {
            String link = null;
            String enclosure = null;
            for (Element l : children(e, "link")) {
                String rel = l.getAttribute("rel");
                if (rel.isEmpty() || rel.equals("alternate")) {
                    link = l.getAttribute("href");
                } else if (rel.equals("enclosure")) {
                    enclosure = l.getAttribute("href");
                }
            }
            String summary = text(e, "summary") != null ? text(e, "summary") : text(e, "content");
            String date = text(e, "published") != null ? text(e, "published") : text(e, "updated");
            FeedItem item = newItem(text(e, "id"), text(e, "title"), link, summary, date);
            item.setEnclosureLink(enclosure);
            items.add(item);
        }
        return items;
    }
}
