package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.sales.deals.coupons.R;

import java.util.ArrayList;
import java.util.List;

import app.core.service.ServiceResult.ApiResult;

/**
 * Starts a conversation of ARG_MODULE_ID with the named users; result 1 when sent.
 */
public class ForumNewConversationActivity extends ForumComposeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.forum_new_conversation);
        recipientsView.setVisibility(View.VISIBLE);
    }

    @Override
    public ApiResult<String> post(String recipients, String subject, String message) {
        List<String> names = new ArrayList<>();
        for (String name : recipients.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return appContext.forumService.newConversation(moduleId, names, subject, message);
    }
}
