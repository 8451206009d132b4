/*
 * Holds the outcome types that the forum service's calls return, and builds a topic's shareable
 * address from a forum module's site root. Callers check success before reading data, and read
 * message only when the call failed.
 */
package app.core.service;

import java.util.Locale;

import app.core.data.forum.ForumModule;

/**
 * The results of the forum service's calls, and the forum's web addresses.
 */
public class ServiceResult {

    /** A call's outcome: on success its data, otherwise the server's message (or none). */
    public static class ApiResult<T> {
        public boolean success;
        public T data;
        public String message;

        public static <T> ApiResult<T> ok(T data) {
            ApiResult<T> result = new ApiResult<>();
            result.success = true;
            result.data = data;
            return result;
        }

        /**
         * success keeps its default of false, so a failed result carries only the message and
         * leaves data null.
         */
        public static <T> ApiResult<T> fail(String message) {
            ApiResult<T> result = new ApiResult<>();
            result.message = message;
            return result;
        }
    }

    public static class SubscribeResult {
        public boolean success;
        public String message;
    }

    /**
     * The topic's address on the forum's site: "{site}/showthread.php?{topicId}-{title-words}", or
     * for an announcement "{site}/announcement.php?f={forumId}&a={topicId}".
     */
    public static String buildShareUrl(ForumModule module, String topicId, String title, String forumId, boolean announcement) {
        // A null site root gives an address that starts with the slash.
        String site = module.siteUrl == null ? "" : module.siteUrl;
        if (announcement) {
            return site + "/announcement.php?f=" + forumId + "&a=" + topicId;
        }
        // Example: the title "Hello, World!" lowercases to "hello, world!". Each run of characters
        // that are not letters or digits becomes one dash, giving "hello-world-". The dashes at
        // the edges are then stripped, so topic 42 yields "/showthread.php?42-hello-world". A
        // title of only punctuation leaves no slug and no dash.
        String slug = title == null ? "" : title.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-|-$", "");
        return site + "/showthread.php?" + topicId + (slug.isEmpty() ? "" : "-" + slug);
    }
}
