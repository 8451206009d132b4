package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sales.deals.coupons.R;

import app.forum.account.ForumStatisticsFragment;

/**
 * Hosts ForumStatisticsFragment for the forum module given as the intent's ARG_MODULE_ID.
 */
public class ForumStatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.statistics);
        if (savedInstanceState == null) {
            ForumStatisticsFragment fragment = new ForumStatisticsFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
