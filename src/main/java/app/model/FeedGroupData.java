/*
 * Plain holder; the ids are kept in the order given.
 */
package app.model;

import java.util.List;

/** A FeedGroup module's JSON data: the ids of the feeds it shows. */
public class FeedGroupData {
    public List<Long> feedIds;
}
