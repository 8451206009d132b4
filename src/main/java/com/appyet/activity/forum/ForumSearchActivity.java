package com.appyet.activity.forum;

import android.os.Bundle;


import app.core.config.Enums.DisplayMode;
import app.forum.account.ForumTopicFragment;

/**
 * The topics of ARG_MODULE_ID found for ARG_SEARCH_QUERY, as a ForumTopicFragment in Search mode.
 */
public class ForumSearchActivity extends ForumActivity implements ForumTopicFragment.OnTopicSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        if (savedInstanceState == null) {
            ForumTopicFragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onTopicSelected(Long id, String forumId, String topicId) {
        ForumTopicLink.open(this, id, forumId, topicId);
    }
}
