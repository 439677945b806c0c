/*
 * Shows one community user's topics and replies in a single scrolling list. The user arrives
 * either as a Gson-serialized CommunityUser or as a nickname. onCreate decodes whichever one is
 * present to set the title, builds the list with stable ids, and calls loadData, which asks
 * ApiClient for the profile by user id or by nickname. On success the shared topics and replies
 * lists are refilled and the adapter is redrawn. UserAdapter maps each position onto those lists
 * around two header rows, so its index arithmetic relies on both lists holding the current data.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.model.CommunityProfile;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.community.model.CommunityUser;
import com.ralmevan.geappkit.community.model.SimpleTopic;
import com.ralmevan.geappkit.community.model.UserReply;
import com.ralmevan.geappkit.community.view.holder.TopicViewHolder;
import com.ralmevan.geappkit.community.view.holder.UserReplyViewHolder;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geappkit.ui.viewholder.HeaderViewHolder;
import com.google.gson.Gson;

import java.util.ArrayList;

public class CommunityUserActivity extends ApiErrorActivity {

    /**
     * Set only when the intent carried a serialized user; loadData reads its id when nickname is
     * empty.
     */
    private CommunityUser user;
    /**
     * Set only when no serialized user was passed.
     */
    private String nickname = null;

    /**
     * Refilled in place by the loadData callbacks; the adapter reads these same list objects for
     * its counts and rows.
     */
    private ArrayList<SimpleTopic> topics = new ArrayList<>();
    private ArrayList<UserReply> replies = new ArrayList<>();

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;


    /**
     * Passes the user as a JSON string under its own extra; onCreate checks that extra before the
     * nickname one.
     */
    public static Intent newIntent(Context context, CommunityUser user) {
        Intent intent = new Intent(context, CommunityUserActivity.class);
        Gson gson = new Gson();
        intent.putExtra("co.ralmevan.assistant.community_user", gson.toJson(user, CommunityUser.class));
        return intent;
    }

    public static Intent newIntent(Context context, String nickname) {
        Intent intent = new Intent(context, CommunityUserActivity.class);
        intent.putExtra("co.ralmevan.assistant.nickname", nickname);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_user);

        String userJson = getIntent().getStringExtra("co.ralmevan.assistant.community_user");
        // A serialized user takes priority; the nickname extra is read only when no user JSON is
        // present.
        if (userJson != null) {
            Gson gson = new Gson();
            user = gson.fromJson(userJson, CommunityUser.class);
            if (user != null) {
                setTitle(user.getNickname());
            }
        } else {
            nickname = getIntent().getStringExtra("co.ralmevan.assistant.nickname");
            if (!TextUtils.isEmpty(nickname)) {
                setTitle(nickname);
            }
        }

        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.community_user_recycler_view);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewHelper.setup(this, recyclerView);

        setupAdapter();

        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void setupAdapter() {
        UserAdapter adapter = new UserAdapter();
        // Stable ids come from getItemId below, which lets the RecyclerView match rows across
        // notifyDataSetChanged.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    private void loadData() {
        // An empty or null nickname means the screen was opened with a CommunityUser, so the
        // request is keyed by that user's id; otherwise it is keyed by nickname.
        if(TextUtils.isEmpty(nickname)) {
            ApiClient.getInstance().fetchUserTopicsAndReplies(user.getId(), new ApiCallback<CommunityProfile>() {
                @Override
                public void onSuccess(CommunityProfile profile) {
                    // Calling clear and then addAll keeps the list objects the adapter reads.
                    // notifyDataSetChanged follows, so the row count and the position mapping are
                    // recomputed together.
                    topics.clear();
                    topics.addAll(profile.getTopics());

                    replies.clear();
                    replies.addAll(profile.getReplies());

                    recyclerView.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void onError(ApiError error) {
                    // The error is logged under this screen's tag and passed to the inherited
                    // handleError; the lists keep their previous contents.
                    Logger.error("CommunityUserActivity", error.getMessage());
                    handleError(error);
                }
            });
        } else {
            ApiClient.getInstance().fetchUserTopicsAndRepliesByNickname(nickname, new ApiCallback<CommunityProfile>() {
                @Override
                public void onSuccess(CommunityProfile profile) {
                    topics.clear();
                    topics.addAll(profile.getTopics());

                    replies.clear();
                    replies.addAll(profile.getReplies());

                    recyclerView.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void onError(ApiError error) {
                    Logger.error("CommunityUserActivity", error.getMessage());
                    handleError(error);
                }
            });
        }
    }


    // Layout: topics header, topics, replies header, replies.
    private class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(CommunityUserActivity.this);

            if (viewType == 0) {
                return new TopicViewHolder(inflater, parent);
            } else if (viewType == 1) {
                return new UserReplyViewHolder(inflater, parent);
            }

            return new HeaderViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final int viewType = getItemViewType(position);
            if (viewType == 0) {
                // Topic rows come right after the first header, so position p maps to topics index
                // p - 1.
                final SimpleTopic topic = topics.get(position - 1);
                TopicViewHolder viewHolder = (TopicViewHolder) holder;
                viewHolder.bind(topic);

                // Tapping the node label opens the topic's node; tapping the rest of the row opens
                // the topic itself.
                viewHolder.getNodeView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = NodeActivity.createIntent(CommunityUserActivity.this, topic.getNode());
                        startActivity(intent);
                    }
                });

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = TopicActivity.createIntent(CommunityUserActivity.this, topic);
                        startActivity(intent);
                    }
                });
            } else if (viewType == 1) {
                // Two headers and all topics come before the replies. With 2 topics, position 4
                // maps to reply index 4 - 2 - 2 = 0.
                final UserReply reply = replies.get(position - topics.size() - 2);
                UserReplyViewHolder viewHolder = (UserReplyViewHolder) holder;
                viewHolder.bind(reply);

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = TopicActivity.createIntent(CommunityUserActivity.this, reply.getTopic());
                        startActivity(intent);
                    }
                });
            } else {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                // Both headers share view type 2: position 0 is the topics header, and the other
                // header sits at topics.size() + 1 as the replies header.
                if (position == 0) {
                    headerViewHolder.bind(getString(R.string.user_topics_header));
                } else {
                    headerViewHolder.bind(getString(R.string.user_replies_header));
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With 2 topics and 3 replies: position 0 is a header, 1 and 2 are topics, 3 is a
            // header, and 4 to 6 are replies.
            if (position == 0) {
                return 2;
            } else if (position <= topics.size()) {
                return 0;
            } else if (position == topics.size() + 1) {
                return 2;
            }
            return 1;
        }

        @Override
        public int getItemCount() {
            // The two header rows are always counted, so an empty profile still shows both
            // headers.
            return topics.size() + replies.size() + 2;
        }

        // Reply ids are negated and shifted by one so they collide neither with topic ids nor
        // with the headers.
        @Override
        public long getItemId(int position) {
            // Headers use ids 0 and -1; these stay unique while no topic has id 0.
            if (position == 0) {
                return 0;
            } else if (position <= topics.size()) {
                return topics.get(position - 1).getId();
            } else if (position == topics.size() + 1) {
                return -1;
            }

            // For example, reply id 10 becomes -11, while topic id 10 stays 10.
            return -replies.get(position - topics.size() - 2).getId() - 1;
        }
    }
}
