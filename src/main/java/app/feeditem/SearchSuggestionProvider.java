/*
 * Saves each submitted search query and serves recent queries back as suggestions. The authority
 * must match the one under which the provider is registered.
 */
package app.feeditem;

import android.content.SearchRecentSuggestionsProvider;

/** The recent article searches, offered as suggestions by the list's search view. */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.sales.deals.coupons.suggestion.provider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
