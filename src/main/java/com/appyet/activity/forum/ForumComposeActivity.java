package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;


import com.appyet.context.ApplicationContext;
import com.sales.deals.coupons.R;

import app.core.common.AsyncLoader;
import app.core.service.ServiceResult.ApiResult;

/**
 * The form of the new-topic and new-conversation screens: posts through the forum service and
 * finishes with result 1 once the server has taken it, or shows the server's message.
 */
public abstract class ForumComposeActivity extends ForumActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText recipientsView;
    public EditText subjectView;
    public EditText messageView;
    public Button postButton;

    /** Sends the form; runs off the main thread. */
    public abstract ApiResult<String> post(String recipients, String subject, String message);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_compose);
        recipientsView = findViewById(R.id.forum_recipients);
        subjectView = findViewById(R.id.forum_subject);
        messageView = findViewById(R.id.forum_message);
        postButton = findViewById(R.id.forum_post);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PostTask(recipientsView.getText().toString(), subjectView.getText().toString(),
                        messageView.getText().toString()).execute();
            }
        });
    }

    public class PostTask extends AsyncLoader<Void, Void, ApiResult<String>> {
        public final String recipients;
        public final String subject;
        public final String message;

        public PostTask(String recipients, String subject, String message) {
            this.recipients = recipients;
            this.subject = subject;
            this.message = message;
        }

        @Override
        public void onPreExecute() {
            postButton.setEnabled(false);
        }

        @Override
        public ApiResult<String> doInBackground(Void... params) {
            return post(recipients, subject, message);
        }

        @Override
        public void onPostExecute(ApiResult<String> result) {
            postButton.setEnabled(true);
            if (result != null && result.success) {
                setResult(RESULT_FIRST_USER);
                finish();
            } else {
                Toast.makeText(ForumComposeActivity.this, result != null && !TextUtils.isEmpty(result.message)
                        ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
