package com.appyet.activity.forum;

import android.os.Bundle;

import com.sales.deals.coupons.R;

import app.core.service.ServiceResult.ApiResult;

/**
 * Starts a topic in the intent's ARG_FORUM_ID of ARG_MODULE_ID; result 1 when posted.
 */
public class ForumNewTopicActivity extends ForumComposeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.forum_new_topic);
    }

    @Override
    public ApiResult<String> post(String recipients, String subject, String message) {
        return appContext.forumService.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), subject, message);
    }
}
