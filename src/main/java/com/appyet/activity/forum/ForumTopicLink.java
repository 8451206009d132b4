/*
 * Opens a forum topic's address in whatever handles ACTION_VIEW. It looks up the topic's forum
 * module and builds the share address with ServiceResult.buildShareUrl. Title and announcement
 * flag come from the shared selected item, but only when that item is the same topic. Any failure
 * is logged and swallowed.
 */
package com.appyet.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.appyet.context.ApplicationContext;

import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.service.ServiceResult;
import app.core.util.ErrorLogger;

/**
 * What the topic lists' hosts do with a selected topic: open its address on the forum's site.
 */
public class ForumTopicLink {
    /** The list puts the selected row in appState.item before it calls its host. */
    public static void open(Activity activity, long moduleId, String forumId, String topicId) {
        try {
            ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
            ForumModule module = appContext.forumService.getForumModule(moduleId);
            ForumItem item = appContext.appState.item;
            // appState.item may belong to another topic. So its title and announcement flag are
            // used only when its topicId matches; otherwise null and false are passed.
            boolean selected = item != null && topicId != null && topicId.equals(item.topicId);
            String url = ServiceResult.buildShareUrl(module, topicId, selected ? item.title : null, forumId, selected && item.announcement);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // A failed lookup, a bad address or no activity for the intent all end here, with
            // nothing shown to the user.
            ErrorLogger.log(e);
        }
    }
}
