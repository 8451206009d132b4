/*
 * Pairs the outcome of a fetch with the feed it concerned; NoChange means the server answered 304
 * and the feed's articles were left as they were.
 */
package app.parser.feed;

import com.appyet.data.Feed;

public class FeedParseResult {
    public enum Outcome { Success, Failed, NoChange }

    private final Outcome outcome;
    private final Feed feed;

    public FeedParseResult(Outcome outcome, Feed feed) {
        this.outcome = outcome;
        this.feed = feed;
    }

    public Outcome getOutcome() {
        return outcome;
    }

    /** The parsed feed (the one passed to parse), holding its articles after a Success. */
    public Feed getFeed() {
        return feed;
    }
}
