package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.community.item.ListItem;
import com.ralmevan.geappkit.community.model.Node;
import com.ralmevan.geappkit.community.model.NodeCategory;
import com.ralmevan.geappkit.community.view.holder.NodeCategoryViewHolder;
import com.ralmevan.geappkit.community.view.holder.NodeViewHolder;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * All the forum's boards, section by section, two to a row; a board opens its topics.
 */
public class NodesActivity extends ApiErrorActivity {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    private ArrayList<ListItem> rows = new ArrayList<>();

    public static Intent createIntent(Context context) {
        return new Intent(context, NodesActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new NodesAdapter());

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSections();
            }
        });

        refreshLayout.setRefreshing(true);
        loadSections();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadSections() {
        ApiClient.getInstance().fetchSections(new ApiCallback<List<NodeCategory>>() {
            @Override
            public void onSuccess(List<NodeCategory> sections) {
                refreshLayout.setRefreshing(false);
                // A heading row per section, then its boards two to a row.
                rows.clear();
                for (NodeCategory section : sections) {
                    ListItem heading = new ListItem();
                    heading.setCategory(section);
                    rows.add(heading);
                    List<Node> nodes = section.getNodes();
                    for (int i = 0; i < nodes.size(); i += 2) {
                        ListItem row = new ListItem();
                        row.setLeftNode(nodes.get(i));
                        row.setRightNode(i + 1 < nodes.size() ? nodes.get(i + 1) : null);
                        rows.add(row);
                    }
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                refreshLayout.setRefreshing(false);
                handleError(error);
            }
        });
    }

    private void openNode(Node node) {
        startActivity(NodeActivity.createIntent(this, node));
    }

    private class NodesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(NodesActivity.this);
            if (viewType == 0) {
                return new NodeCategoryViewHolder(inflater, parent);
            }
            return new NodeViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ListItem row = rows.get(position);
            if (getItemViewType(position) == 0) {
                ((NodeCategoryViewHolder) holder).bind(row.getCategory());
                return;
            }
            NodeViewHolder nodeHolder = (NodeViewHolder) holder;
            nodeHolder.bind(row);
            nodeHolder.getLeftView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNode(row.getLeftNode());
                }
            });
            nodeHolder.getRightView().setOnClickListener(row.getRightNode() == null ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNode(row.getRightNode());
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).getCategory() != null ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
