/*
 * parse resolves the address, sends a conditional GET and builds a namespace-aware DOM from the
 * body. It then asks the subclass's parseItems for the articles and stores them, with the new
 * Last-Modified, on the feed only on success. The static helpers are shared by the Atom, RSS and
 * RDF parsers: lookup of direct children by local name, trimmed text, guid fallback, and date and
 * duration conversion. Every failure, whether thrown or given by the status code, ends as a
 * FeedParseResult rather than an exception.
 */
package app.parser.feed;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import app.core.util.ErrorLogger;

/**
 * Fetches a feed's address over HTTP and hands the document to the format's parser. A 304 answer
 * to If-Modified-Since gives NoChange; a failed fetch, or a document not of the format, Failed.
 */
public abstract class FeedParser {
    /**
     * System property: when set (e.g. http://127.0.0.1:8000), it replaces the scheme, host and
     * port of every address fetched, so runs and tests read the feeds from this machine.
     */
    public static final String SERVER_BASE_URL = "ServerBaseUrl";

    public FeedParseResult parse(Feed feed) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(resolve(feed.getLink())).openConnection();
            try {
                if (feed.getLastModified() != null) {
                    // The value sent is the Last-Modified saved by the last successful parse, so
                    // an unchanged feed costs only a 304.
                    connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
                }
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // On NoChange the feed's articles and stored Last-Modified are left untouched.
                    return new FeedParseResult(FeedParseResult.Outcome.NoChange, feed);
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    return new FeedParseResult(FeedParseResult.Outcome.Failed, feed);
                }
                Element root;
                try (InputStream in = connection.getInputStream()) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // Namespace awareness is needed because is() compares getLocalName, which the
                    // DOM sets only for namespace-aware parsing; it also lets prefixed names such
                    // as dc:date match by their local part.
                    factory.setNamespaceAware(true);
                    root = factory.newDocumentBuilder().parse(in).getDocumentElement();
                }
                List<FeedItem> items = parseItems(root, feed);
                if (items == null) {
                    return new FeedParseResult(FeedParseResult.Outcome.Failed, feed);
                }
                feed.setFeedItems(items);
                // This is stored only after a successful parse. A missing header gives null, so
                // the next fetch sends no If-Modified-Since.
                feed.setLastModified(connection.getHeaderField("Last-Modified"));
                return new FeedParseResult(FeedParseResult.Outcome.Success, feed);
            } finally {
                // The connection is closed on every path out of the block, including the early
                // returns.
                connection.disconnect();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // Malformed addresses, I/O errors, XML errors and any exception from parseItems are
            // all logged and reported as Failed.
            return new FeedParseResult(FeedParseResult.Outcome.Failed, feed);
        }
    }

    /** The document's articles, or null when the document is not this parser's format. */
    protected abstract List<FeedItem> parseItems(Element root, Feed feed);

    /** The address to fetch for link: link itself, or with ServerBaseUrl's scheme, host and port. */
    public static String resolve(String link) {
        String base = System.getProperty(SERVER_BASE_URL);
        if (base == null || base.isEmpty()) {
            return link;
        }
        URI uri = URI.create(link);
        // The fragment is dropped; a link with path "/feed.xml" and query "x=1" gives the rest
        // "/feed.xml?x=1".
        String rest = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        return base.replaceAll("/+$", "") + rest;
    }

    /** An article; its guid falls back to the link, then the title. */
    static FeedItem newItem(String guid, String title, String link, String description, String date) {
        FeedItem item = new FeedItem();
        // For example, with no guid and no link, an item titled "T" gets the guid "T"; when all
        // three are null the guid is null.
        item.setGuid(guid != null ? guid : link != null ? link : title);
        item.setTitle(title);
        item.setLink(link);
        item.setDescription(description);
        item.setPubDate(parseDate(date));
        return item;
    }

    /** RFC 822 (RSS) or ISO 8601 (Atom, RDF) to milliseconds; 0 when absent or unreadable. */
    static long parseDate(String date) {
        if (date == null) {
            return 0;
        }
        try {
            // The RFC 1123 form is tried first; a text that fails it falls through to the ISO
            // offset form.
            return ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return OffsetDateTime.parse(date).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        return 0;
    }

    /** "HH:MM:SS", "MM:SS" or seconds, to seconds. */
    static Integer parseDuration(String duration) {
        if (duration == null) {
            return null;
        }
        int seconds = 0;
        for (String part : duration.split(":")) {
            // Each part shifts the total by 60; "1:02:03" gives ((0·60+1)·60+2)·60+3 = 3723. A
            // part that isn't a whole number throws NumberFormatException.
            seconds = seconds * 60 + Integer.parseInt(part.trim());
        }
        return seconds;
    }

    static boolean is(Node node, String localName) {
        return node instanceof Element && localName.equals(node.getLocalName());
    }

    static List<Element> children(Element parent, String localName) {
        List<Element> elements = new ArrayList<>();
        // Only direct children are scanned, not deeper descendants, and they keep document order.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (is(n, localName)) {
                elements.add((Element) n);
            }
        }
        return elements;
    }

    static Element child(Element parent, String localName) {
        List<Element> elements = children(parent, localName);
        return elements.isEmpty() ? null : elements.get(0);
    }

    static String text(Element parent, String localName) {
        Element element = child(parent, localName);
        // The first matching child's whole text content is returned, trimmed; a present but empty
        // element gives an empty string, not null.
        return element == null ? null : element.getTextContent().trim();
    }
}
