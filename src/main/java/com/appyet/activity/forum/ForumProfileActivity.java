package com.appyet.activity.forum;

import android.os.Bundle;


import com.google.android.material.tabs.TabLayout;
import com.sales.deals.coupons.R;

import app.core.config.Enums.DisplayMode;
import app.forum.account.ForumTopicFragment;

/**
 * A user's topics (ARG_MODULE_ID, ARG_USER_NAME, ARG_USER_ID): the tabs show those the user
 * started (StartedBy) and those the user replied to (RepliedBy).
 */
public class ForumProfileActivity extends ForumActivity implements ForumTopicFragment.OnTopicSelectedListener {
    public static final DisplayMode[] MODES = {DisplayMode.StartedBy, DisplayMode.RepliedBy};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_profile);
        setTitle(getIntent().getStringExtra("ARG_USER_NAME"));
        TabLayout tabs = findViewById(R.id.forum_profile_tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTopics(MODES[tab.getPosition()]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        tabs.addTab(tabs.newTab().setText(R.string.forum_started_by), true);
        tabs.addTab(tabs.newTab().setText(R.string.forum_replied_by), false);
    }

    public void showTopics(DisplayMode mode) {
        ForumTopicFragment fragment = new ForumTopicFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
        args.putString("ARG_USER_NAME", getIntent().getStringExtra("ARG_USER_NAME"));
        args.putString("ARG_USER_ID", getIntent().getStringExtra("ARG_USER_ID"));
        args.putSerializable("ARG_DISPLAY_MODE", mode);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.forum_profile_frame, fragment, mode.name()).commit();
    }

    @Override
    public void onTopicSelected(Long id, String forumId, String topicId) {
        ForumTopicLink.open(this, id, forumId, topicId);
    }
}
