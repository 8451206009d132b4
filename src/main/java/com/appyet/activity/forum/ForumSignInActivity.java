package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.sales.deals.coupons.R;

import app.core.common.AsyncLoader;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumUser;
import app.core.service.ServiceResult.ApiResult;

/**
 * The sign-in form of the forum module given as ARG_MODULE_ID. On success the credentials are
 * stored for the module and the activity finishes with RESULT_OK; a failure shows the server's
 * message.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText userNameView;
    public EditText passwordView;
    public Button signInButton;
    public TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setTitle(R.string.sign_in);
        setContentView(R.layout.forum_signin);
        userNameView = findViewById(R.id.forum_signin_user_name);
        passwordView = findViewById(R.id.forum_signin_password);
        signInButton = findViewById(R.id.forum_signin_button);
        messageView = findViewById(R.id.forum_signin_message);
        signInButton.setOnClickListener(v -> new SignInTask(userNameView.getText().toString(), passwordView.getText().toString()).execute());
    }

    public class SignInTask extends AsyncLoader<Void, Void, ApiResult<ForumUser>> {
        public final String userName;
        public final String password;

        public SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public void onPreExecute() {
            signInButton.setEnabled(false);
            messageView.setVisibility(View.GONE);
        }

        @Override
        public ApiResult<ForumUser> doInBackground(Void... params) {
            return appContext.forumService.login(moduleId, userName, password);
        }

        @Override
        public void onPostExecute(ApiResult<ForumUser> result) {
            if (result.success) {
                ForumModule module = appContext.forumService.getForumModule(moduleId);
                appContext.preferences.setForumUserName(module, userName);
                appContext.preferences.setForumPassword(module, password);
                setResult(RESULT_OK);
                finish();
                return;
            }
            signInButton.setEnabled(true);
            messageView.setText(TextUtils.isEmpty(result.message) ? getString(R.string.standard_error_message) : result.message);
            messageView.setVisibility(View.VISIBLE);
        }
    }
}
