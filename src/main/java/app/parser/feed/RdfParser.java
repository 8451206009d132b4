/*
 * Reads RSS 1.0 documents: parseItems returns null unless the root's local name is RDF and it has
 * a direct channel child. Items are read as direct children of the root, beside the channel rather
 * than inside it. Each item's guid is its rdf:about attribute; when that is absent it reads as an
 * empty string, which turns into null so newItem's fallback applies.
 */
package app.parser.feed;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/** RSS 1.0 (RDF): rdf:RDF with channel and item siblings; dates in dc:date. */
public class RdfParser extends FeedParser {
    private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    public RdfParser(Context context) {
    }

    @Override
    protected List<FeedItem> parseItems(Element root, Feed feed) {
        Element channel = child(root, "channel");
        if (!is(root, "RDF") || channel == null) {
            return null;
        }
        if (feed.getTitle() == null) {
            feed.setTitle(text(channel, "title"));
        }
        List<FeedItem> items = new ArrayList<>();
        for (Element e : children(root, "item")) {
            String about = e.getAttributeNS(RDF_NS, "about");
            items.add(newItem(about.isEmpty() ? null : about, text(e, "title"), text(e, "link"),
                    text(e, "description"), text(e, "date")));
        }
        return items;
    }
}
