/*
 * Holds the enum naming which topics a forum topic list displays.
 */
package app.core.config;

public class Enums {
    /** Which topics a forum topic list shows. */
    public enum DisplayMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }
}
