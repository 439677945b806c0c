/*
 * Composes and posts a reply to one topic. Callers build the launch Intent with newIntent, or with
 * newIntentWithUser to also pass a user, and both store their models as JSON extras. onCreate
 * parses those extras back: the topic sets the title and later supplies the id for the request,
 * and the user is used only to prefill the text. Publishing from the menu sends the text and
 * closes with RESULT_OK on success. On failure the error goes to handleError, and the screen stays
 * open with the text intact.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.google.gson.Gson;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.community.model.CommunityUser;
import com.ralmevan.geappkit.community.model.Reply;
import com.ralmevan.geappkit.community.model.SimpleTopic;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;

/**
 * Writes a reply to a topic, or to someone's reply in it (the text then starts with
 * "@nickname "). RESULT_OK tells the topic screen a reply was posted.
 */
public class PublishReplyActivity extends ApiErrorActivity {

    /**
     * Set in onCreate and read again by submit for its id, so the screen has to be started through
     * one of the factory methods.
     */
    private SimpleTopic topic;
    private EditText contentInput;

    public static Intent newIntent(Context context, SimpleTopic topic) {
        Intent intent = new Intent(context, PublishReplyActivity.class);
        // The topic travels as a JSON string under this key, and onCreate reads the same key back,
        // so the two must stay in step.
        intent.putExtra("co.ralmevan.assistant.simple_topic", new Gson().toJson(topic, SimpleTopic.class));
        return intent;
    }

    public static Intent newIntentWithUser(Context context, SimpleTopic topic, CommunityUser user) {
        Intent intent = newIntent(context, topic);
        intent.putExtra("co.ralmevan.assistant.community_user", new Gson().toJson(user, CommunityUser.class));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_reply);

        topic = new Gson().fromJson(getIntent().getStringExtra("co.ralmevan.assistant.simple_topic"), SimpleTopic.class);
        setTitle(topic.getTitle());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        contentInput = findViewById(R.id.reply_content_edit_text);
        // Present only when the screen was started through newIntentWithUser; otherwise it is null
        // and the input starts empty.
        String userJson = getIntent().getStringExtra("co.ralmevan.assistant.community_user");
        if (userJson != null) {
            CommunityUser user = new Gson().fromJson(userJson, CommunityUser.class);
            // For the nickname "amy" the input becomes "@amy " with a trailing space, and the
            // cursor is moved to the end so typing continues after the mention.
            contentInput.setText("@" + user.getNickname() + " ");
            contentInput.setSelection(contentInput.length());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_publish_reply, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_publish) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        hideKeyboard();
        // Whatever the input holds is sent as typed, including any "@nickname " prefix.
        ApiClient.getInstance().createReply(topic.getId(), contentInput.getText().toString(), new ApiCallback<Reply>() {
            @Override
            public void onSuccess(Reply reply) {
                // The opening screen learns that a reply was posted from this result; leaving
                // through Up calls finish without setting it.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(ApiError error) {
                handleError(error);
            }
        });
    }
}
