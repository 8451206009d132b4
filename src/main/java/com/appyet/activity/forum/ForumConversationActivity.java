package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.sales.deals.coupons.R;

import app.core.data.forum.ForumConversation;
import app.forum.account.ForumConversationBoxFragment;

/**
 * The conversations of ARG_MODULE_ID, as a ForumConversationBoxFragment. A selected conversation's
 * title becomes the screen's title.
 */
public class ForumConversationActivity extends ForumActivity
        implements ForumConversationBoxFragment.OnConversationSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.forum_conversation_box_title);
        if (savedInstanceState == null) {
            ForumConversationBoxFragment fragment = new ForumConversationBoxFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "ForumConversationBoxFragment").commit();
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        ForumConversation conversation = ((ApplicationContext) getApplicationContext()).appState.selectedConversation;
        if (conversation != null && conversationId.equals(conversation.id)) {
            setTitle(conversation.title);
        }
    }

    /** The list starts the new-conversation screen from this activity: its result is handed on. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ForumConversationBoxFragment");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

}
