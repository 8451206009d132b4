package com.appyet.activity.forum;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A forum screen opened over MainActivity: the action bar's up button closes it.
 */
public class ForumActivity extends AppCompatActivity {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
