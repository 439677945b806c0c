/*
 * Builds a community screen that lists hot nodes, two per row, followed by the latest topics, with
 * pull-to-refresh and paging as the list scrolls. onViewCreated wires the list, the refresh
 * gesture and a scroll listener, then starts the first load. loadFirstPage fetches nodes while
 * none are held and replaces the topic list; loadNextPage appends further topics, using the
 * current topic count as the start position. The callbacks write into nodeRows and topics, which
 * the inner adapter reads directly, so positions below nodeRows.size() are node rows and the rest
 * are topics. Clicks on nodes, users, topics and the menu item open other activities.
 */
package com.ralmevan.geclassifiedkit.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.community.model.CommunityUser;
import com.ralmevan.geappkit.community.model.Node;
import com.ralmevan.geappkit.community.model.SimpleTopic;
import com.ralmevan.geappkit.community.item.ListItem;
import com.ralmevan.geappkit.community.view.holder.NodeCategoryViewHolder;
import com.ralmevan.geappkit.community.view.holder.NodeViewHolder;
import com.ralmevan.geappkit.community.view.holder.TopicViewHolder;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.ui.CommunityUserActivity;
import com.ralmevan.geclassifiedkit.ui.NodeActivity;
import com.ralmevan.geclassifiedkit.ui.NodesActivity;
import com.ralmevan.geclassifiedkit.ui.TopicActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The two lists live on the fragment instance, not the view, so they survive view recreation; when
 * the view is rebuilt with nodeRows already filled, nodes are not fetched again.
 */
public class CommunityFragment extends ResumeTrackingFragment {

    private static final String TAG = "CommunityFragment";

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Cleared by the scroll listener just before a next-page request and set back in both of that
     * request's callbacks, so further scrolling cannot start a second overlapping request.
     */
    private boolean canLoadMore = true;
    // Counts first-page loads, so a next page asked for before the latest one is not appended.
    private int reloads;

    /**
     * Rows of up to two nodes each, filled by loadNodes; getItemViewType treats a row with a
     * non-null category as a header and any other row as a node pair.
     */
    private ArrayList<ListItem> nodeRows = new ArrayList<>();
    /**
     * Topics in the order received; adapter position p maps to topics.get(p - nodeRows.size()).
     */
    private ArrayList<SimpleTopic> topics = new ArrayList<>();

    public CommunityFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty arguments bundle; nothing in this class reads it.
     */
    public static CommunityFragment newInstance() {
        CommunityFragment fragment = new CommunityFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the nodes menu item never appears.
        setHasOptionsMenu(true);

        Logger.debug(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.debug(TAG, "onCreateView");

        // The cast requires the host to be an AppCompatActivity. Passing DISPLAY_SHOW_TITLE alone
        // replaces every other display option, for example turning off home-as-up.
        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_TITLE);
        }

        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.communityTitle);
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragmentCommunity, container, false);
    }

    // ~ Lifecycle Callback Methods --------------------------------------------------------

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug(TAG, "onViewCreated");

        recyclerView = view.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The layout manager must be set before this helper and before setupAdapter, since the
        // callbacks below call getAdapter() without a null check.
        RecyclerViewHelper.setup(getContext(), recyclerView);
        // The adapter holds no data of its own; it reads nodeRows and topics on every bind, so
        // each notifyDataSetChanged call shows their current contents.
        setupAdapter();

        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.refreshColor, R.color.refreshColor, R.color.refreshColor);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can reach the end of the list, so upward scrolls and
                // zero-distance layout passes are ignored.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // Detect when the scroll hits the end
                    if (canLoadMore && (visibleItemCount + firstVisibleItemPosition >= totalItemCount)) {
                        // With 5 visible children starting at position 25 of 30 items, 5 + 25 >=
                        // 30 triggers a load. The flag is cleared first, so further scroll events
                        // during the request do nothing.
                        canLoadMore = false;
                        loadNextPage();
                    }
                }
            }
        });

        // A programmatic load does not show the spinner, so it is switched on here; the callbacks
        // of loadFirstPage switch it off.
        refreshLayout.setRefreshing(true);
        loadFirstPage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debug(TAG, "onDestroyView");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.debug(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debug(TAG, "onDetach");
    }

    // ~ Option Menu --------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.community, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.actionNodes) {
            Intent intent = NodesActivity.createIntent(getActivity());
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // layout setup ------------------------------------------------

    private void setupAdapter() {
        if (isAdded()) {
            ContentAdapter adapter = new ContentAdapter();
            recyclerView.setAdapter(adapter);
        }
    }

    // data loading ------------------------------------------------

    private void loadFirstPage() {
        // Bumped before the request so that any next-page request already in flight sees a changed
        // value and drops its result.
        reloads++;
        // Nodes are fetched only while none are held. A refresh after a successful node load skips
        // them, while a failed node load is retried on the next refresh.
        if (nodeRows.size() == 0) {
            loadNodes();
        }

        // Called with 0 and 10 here, and with the current topic count and 20 in loadNextPage.
        ApiClient.getInstance().fetchLatestTopics(0, 10, new ApiCallback<List<SimpleTopic>>() {
            @Override
            public void onSuccess(List<SimpleTopic> data) {
                // The list is replaced rather than appended to, so a refresh drops every page
                // loaded earlier.
                topics.clear();
                topics.addAll(data);
                recyclerView.getAdapter().notifyDataSetChanged();

                // Both branches stop the spinner, so a failed refresh does not leave it spinning.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError e) {
                Logger.error(TAG, e.getMessage());

                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private void loadNextPage() {
        // Captures the counter at request time to compare when the reply arrives.
        final int reload = reloads;
        ApiClient.getInstance().fetchLatestTopics(topics.size(), 20, new ApiCallback<List<SimpleTopic>>() {
            @Override
            public void onSuccess(List<SimpleTopic> data) {
                // A first-page load that started in the meantime has replaced topics, so the
                // request's start position is stale. Example: a request at position 30, then a
                // refresh cuts the list to 10; appending would place topics 30 to 49 right after
                // topic 9.
                if (reload == reloads) {
                    topics.addAll(data);
                }
                // Restored even when the page is dropped, so scrolling can request again from the
                // new list length.
                canLoadMore = true;
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError e) {
                Logger.error(TAG, e.getMessage());

                canLoadMore = true;
                // Unlike a first-page failure, a failed next page is passed to handleError in
                // addition to being logged.
                handleError(e);
            }
        });
    }

    private void loadNodes() {
        ApiClient.getInstance().fetchHotNodes(new ApiCallback<List<Node>>() {
            @Override
            public void onSuccess(List<Node> data) {
                // Divide into left and right columns
                nodeRows.clear();
                // Even indexes start a new row and odd ones fill the right side of the last row.
                // Example: 5 nodes give rows [0,1], [2,3], [4, empty].
                for (int i = 0; i < data.size(); i += 1) {
                    if (i % 2 == 0) { // left
                        ListItem row = new ListItem();
                        row.setCategory(null);
                        row.setLeftNode(data.get(i));
                        row.setRightNode(null);
                        nodeRows.add(row);
                    } else { // right
                        nodeRows.get(nodeRows.size() - 1).setRightNode(data.get(i));
                    }
                }

                // Add "more" item
                Node more = new Node();
                // Id 0 marks this synthetic entry; the click handlers test for it and open
                // NodesActivity instead of a node page.
                more.setId(0);
                more.setName(recyclerView.getContext().getString(R.string.moreNodes));
                more.setDescription("");
                more.setTopicCount(0);

                // An even count means the last row is full, so the entry starts a new row.
                // Example: 4 nodes give a fifth slot in a new row, 5 nodes fill the empty right
                // side of [4, empty], and 0 nodes give a single row holding only this entry.
                if (data.size() % 2 == 0) { // left
                    ListItem row = new ListItem();
                    row.setCategory(null);
                    row.setLeftNode(more);
                    row.setRightNode(null);
                    nodeRows.add(row);
                } else { // right
                    nodeRows.get(nodeRows.size() - 1).setRightNode(more);
                }

                // Topics may already be showing, so notifying here shifts them down below the node
                // rows.
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError e) {
                Logger.error(TAG, e.getMessage());
                handleError(e);
            }
        });
    }

    /**
     * Shows node rows first, followed by the latest topics.
     */
    private class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(CommunityFragment.this.getContext());
            // View types 0 (category), 1 (node pair) and 2 (topic) must match what getItemViewType(int) returns.
            if (viewType == 0) {
                NodeCategoryViewHolder holder = new NodeCategoryViewHolder(inflater, parent);
                return holder;
            } else if (viewType == 1) {
                NodeViewHolder holder = new NodeViewHolder(inflater, parent);
                return holder;
            } else {
                TopicViewHolder holder = new TopicViewHolder(inflater, parent);
                return holder;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int viewType = getItemViewType(position);
            if (viewType == 0) {
                // Header rows are bound with only their category.
                ListItem row = nodeRows.get(position);
                NodeCategoryViewHolder categoryHolder = (NodeCategoryViewHolder) holder;
                categoryHolder.bind(row.getCategory());
            } else if (viewType == 1) {
                final ListItem row = nodeRows.get(position);
                NodeViewHolder nodeHolder = (NodeViewHolder) holder;
                nodeHolder.bind(row);

                nodeHolder.getLeftView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every pair row has a left node, since loadNodes fills the left side when
                        // it creates a row.
                        if (row.getLeftNode().getId() == 0) {
                            Intent intent = NodesActivity.createIntent(CommunityFragment.this.getActivity());
                            CommunityFragment.this.startActivity(intent);
                        } else {
                            Intent intent = NodeActivity.createIntent(CommunityFragment.this.getActivity(), row.getLeftNode());
                            CommunityFragment.this.startActivity(intent);
                        }
                    }
                });

                // The right view gets a listener only when the row has a right node, as in [4,
                // empty] rows.
                if (row.getRightNode() != null) {
                    nodeHolder.getRightView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (row.getRightNode().getId() == 0) {
                                Intent intent = NodesActivity.createIntent(CommunityFragment.this.getActivity());
                                CommunityFragment.this.startActivity(intent);
                            } else {
                                Intent intent = NodeActivity.createIntent(CommunityFragment.this.getActivity(), row.getRightNode());
                                CommunityFragment.this.startActivity(intent);
                            }
                        }
                    });
                }
            } else if (viewType == 2) {
                // Subtracts the node rows to get the topic index; with 3 node rows, position 3 is
                // topics.get(0).
                final SimpleTopic topic = topics.get(position - nodeRows.size());
                TopicViewHolder topicHolder = (TopicViewHolder) holder;
                topicHolder.bind(topic);

                // Captured once per bind so the click handler opens the user shown when the holder
                // was bound.
                final CommunityUser user = topic.getUser();
                topicHolder.getUserView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = CommunityUserActivity.newIntent(CommunityFragment.this.getActivity(), user);
                        CommunityFragment.this.startActivity(intent);
                    }
                });

                topicHolder.getNodeView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = NodeActivity.createIntent(CommunityFragment.this.getActivity(), topic.getNode());
                        CommunityFragment.this.startActivity(intent);
                    }
                });

                topicHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = TopicActivity.createIntent(CommunityFragment.this.getActivity(), topic);
                        CommunityFragment.this.startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Node rows always come first, so a single size comparison separates node rows from
            // topics.
            if (position < nodeRows.size()) {
                if (nodeRows.get(position).getCategory() != null) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return 2;
            }
        }

        @Override
        public int getItemCount() {
            // The total count matches the index math in onBindViewHolder, so every position maps
            // into exactly one list.
            return nodeRows.size() + topics.size();
        }
    }
}
