/*
 * Groups the enums that name what article lists show and which screens are reported to analytics.
 */
package app.core;

public class Constants {
    /** What an article list shows. */
    public enum DisplayType { All, Module, Media, FeedGroup, FeedQuery, Search, Preview, Download }

    /** Screens reported to analytics. */
    public enum ScreenType { FeedArticleView }
}
