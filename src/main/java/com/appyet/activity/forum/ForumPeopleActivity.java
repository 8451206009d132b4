package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sales.deals.coupons.R;

/**
 * The screen for the people of the forum module given as ARG_MODULE_ID, opened from the account screen:
 * it shows its title only.
 */
public class ForumPeopleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.people);
    }
}
