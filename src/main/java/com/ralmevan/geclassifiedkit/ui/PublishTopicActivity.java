/*
 * Lets an account compose and post a new topic in one node, which is passed in as Gson JSON in the
 * launching intent. Publishing needs at least one of email, phone or identity verification: a
 * notice view reflects that state at creation and again whenever the account-changed broadcast
 * arrives, and submitting while unverified offers the email verification screen instead of
 * sending. A valid submission hides the form behind a progress bar and sends title and content to
 * the API. On success it returns the created topic as JSON in the result and closes. Back is
 * ignored, so leaving goes through the close action's discard dialog.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.community.model.Node;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.google.gson.Gson;

public class PublishTopicActivity extends ApiErrorActivity {

    /**
     * Swapped with progressBar by showLoading while a publish request is running.
     */
    private ViewGroup formLayout;
    private EditText titleInput;
    private EditText contentInput;
    private ProgressBar progressBar;
    private ViewGroup verifyNotice;

    /**
     * Target node decoded from the launch intent; it stays null if the extra is absent, and its id
     * is what submit posts to.
     */
    private Node node;

    /**
     * Carries the node as Gson JSON under the same key that onCreate reads back, so the two sides
     * must change together.
     */
    public static Intent createIntent(Context context, Node node) {
        Intent intent = new Intent(context, PublishTopicActivity.class);
        intent.putExtra("co.ralmevan.assistant.node", new Gson().toJson(node, Node.class));
        return intent;
    }

    /**
     * Packs the created topic as JSON into the RESULT_OK data, which callers read under this key;
     * submit calls it before finish so the result is set when the activity closes.
     */
    private void setResultTopic(Topic topic) {
        Intent data = new Intent();
        data.putExtra("co.ralmevan.assistant.topic", new Gson().toJson(topic, Topic.class));
        setResult(RESULT_OK, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_topic);

        // A missing extra leaves node null rather than failing here.
        final String nodeString = getIntent().getStringExtra("co.ralmevan.assistant.node");
        if (nodeString != null) {
            node = new Gson().fromJson(nodeString, Node.class);
        }

        progressBar = findViewById(R.id.publish_progress);
        formLayout = findViewById(R.id.publish_form);

        verifyNotice = findViewById(R.id.verify_email_layout);
        // Only verified accounts may publish; otherwise show the verification notice.
        if (!AccountManager.getInstance().getAccount().isEmailVerified()
                && !AccountManager.getInstance().getAccount().isPhoneVerified()
                && !AccountManager.getInstance().getAccount().isIdentityVerified()) {
            verifyNotice.setVisibility(View.VISIBLE);
        }

        Button button = findViewById(R.id.verify_email_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = EmailVerifyActivity.newIntent(PublishTopicActivity.this);
                startActivity(intent);
            }
        });

        titleInput = findViewById(R.id.topic_title_edit_text);
        contentInput = findViewById(R.id.topic_content_edit_text);

        // Registered here and unregistered in onDestroy, so the notice tracks account changes for
        // the whole life of the screen.
        BroadcastHub.getInstance().registerReceiver(accountReceiver, new IntentFilter("kAccountManagerChangedNotification"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastHub.getInstance().unregisterReceiver(accountReceiver);
    }

    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Moves to the UI thread before touching the view, and re-checks all three flags so
            // the notice can be hidden once any verification arrives and shown again if none
            // remains.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AccountManager.getInstance().getAccount().isEmailVerified()
                            || AccountManager.getInstance().getAccount().isPhoneVerified()
                            || AccountManager.getInstance().getAccount().isIdentityVerified()) {
                        verifyNotice.setVisibility(View.GONE);
                    } else {
                        verifyNotice.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_publish_topic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_publish) {
            submit();
            return true;
        } else if (id == R.id.action_close) {
            showDiscardDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty without calling super, so the system back press does nothing; the close menu item
     * with its discard confirmation is the way out.
     */
    @Override
    public void onBackPressed() {
        // disabled
    }

    /**
     * Only the positive button finishes the activity and drops the draft; the negative button just
     * dismisses the dialog and keeps the typed text.
     */
    private void showDiscardDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_discard_message)
                .setPositiveButton(R.string.confirm_discard_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.confirm_discard_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Checks verification again at send time, since the notice only informs; an unverified account
     * gets a dialog pointing to email verification and no request is made.
     */
    private void submit() {
        if (!AccountManager.getInstance().getAccount().isEmailVerified()
                && !AccountManager.getInstance().getAccount().isPhoneVerified()
                && !AccountManager.getInstance().getAccount().isIdentityVerified()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.verify_email_title)
                    .setMessage(R.string.verify_email_message)
                    .setPositiveButton(R.string.verify_email_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = EmailVerifyActivity.newIntent(PublishTopicActivity.this);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.verify_email_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else {
            // The keyboard is hidden first, so it is dismissed even when validation then fails.
            hideKeyboard();

            final String title = titleInput.getText().toString();
            // The title is checked before the content, so with both empty only the title error is
            // shown; TextUtils.isEmpty treats whitespace-only text as non-empty.
            if (TextUtils.isEmpty(title)) {
                showMessage(getString(R.string.error_title_empty));
                return;
            }

            final String content = contentInput.getText().toString();
            if (TextUtils.isEmpty(content)) {
                showMessage(getString(R.string.error_content_empty));
                return;
            }

            // The form stays hidden until one of the callbacks below restores it with
            // showLoading(false).
            showLoading(true);

            // On success the topic is stored as the result before finish; on error the form comes
            // back with the typed text intact and handleError reports the failure.
            ApiClient.getInstance().createTopic(node.getId(), title, content, new ApiCallback<Topic>() {
                @Override
                public void onSuccess(Topic topic) {
                    showLoading(false);
                    Toast.makeText(PublishTopicActivity.this, R.string.publish_topic_succeeded, Toast.LENGTH_SHORT).show();
                    setResultTopic(topic);
                    finish();
                }

                @Override
                public void onError(ApiError error) {
                    showLoading(false);
                    handleError(error);
                }
            });
        }
    }

    /**
     * Cross-fades between form and progress bar over the platform's short animation time.
     * Visibility is set both before the alpha animation and again in its end listener, so each
     * view ends in the state matching show once the animation ends.
     */
    private void showLoading(final boolean show) {
        // for animation
        final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        formLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        formLayout.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

}
