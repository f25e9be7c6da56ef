/*
 * Fragment version of the paged post list: loads posts from a URL, shows them with
 * pull-to-refresh, and fetches the next page when the list is scrolled to its end. onCreateView
 * inflates and keeps the layout; onActivityCreated reads inputs from saved state or arguments and
 * either starts a first-load PostsRequest or builds the list at once through initComponents.
 * PostsRequest has three modes picked by the firstLoad and refresh flags: first load into
 * catPosts, append a page, or replace the list on refresh. Only the URL is saved across
 * recreation, so a restored fragment fetches page 1 again.
 */
package com.callazo.callazo.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callazo.callazo.R;
import com.callazo.callazo.custom.PostListSmootherAdapter;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.model.CategoryPosts;
import com.callazo.callazo.model.PostHeader;
import com.callazo.callazo.ws.WSController;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Parte encargada de la parte de los listados de posts
 */
public class PostsFragment extends Fragment implements OnRefreshListener {

    /**
     * Holds the saved state or, when there is none, the fragment arguments.
     */
    private Bundle bundle;
    private PostListSmootherAdapter postListAdapter;
    private CategoryPosts catPosts;
    private String category;
    private View view;
    private Activity context;
    protected int currentScrollState;
    protected int currentFirstVisibleItem;

    protected int totalCount;

    private String url;
    private int currentVisibleItemCount = 0;
    private boolean isLoading = false;
    /**
     * Page number sent to getUrlPosts; it is not saved, so a restored fragment starts again at 1.
     */
    private int pages = 1;
    private boolean firstLoad = false;
    private boolean refresh = false;
    private FrameLayout progresFooterFL;
    private ProgressBar progress;
    private PullToRefreshLayout mPullToRefreshLayout;

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                          android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // The inflated view is kept because every later findViewById goes through it.
        view = inflater.inflate(R.layout.posts_view, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // After recreation the saved state holds only the URL, so catPosts is null and a fresh
        // first load runs.
        bundle = savedInstanceState;

        if (bundle == null) {
            bundle = getArguments();
        }

        catPosts = (CategoryPosts) bundle.getSerializable("category posts");
        category = bundle.getString("post category");
        TextView categoryTv = (TextView) view.findViewById(R.id.posts_view__categoy_title_tv);
        categoryTv.setText(category);
        
        url = bundle.getString("url");

        progress = (ProgressBar) view.findViewById(R.id.posts_view_progress);

        // The list needs catPosts, so initComponents waits for onPostExecute of the first-load
        // request.
        if (catPosts == null) {
            synchronized (this) {
                firstLoad = true;
            }
            new PostsRequest().execute();
        } else
            initComponents();
    }

    /**
     * Runs one fetch off the UI thread; the firstLoad and refresh flags decide whether the result
     * becomes catPosts, is appended to it, or replaces the adapter contents.
     */
    public class PostsRequest extends AsyncTask<String, Void, Void> {
        CategoryPosts auxPosts;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The footer spinner is shown only when appending; during the first load
            // progresFooterFL is not yet assigned.
            if (!firstLoad && !refresh)
                progresFooterFL.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                if (!firstLoad && !refresh) {
                    // The appended page goes into auxPosts so catPosts is changed only on the UI
                    // thread.
                    auxPosts = WSController.getUrlPosts(url, pages, context);
                } else if (!refresh) {
                    catPosts = WSController.getUrlPosts(url, pages, context);
                } else {
                    // A refresh always fetches page 1, matching the reset done in
                    // onRefreshStarted.
                    pages = 1;
                    auxPosts = WSController.getUrlPosts(url, pages, context);
                }

            } catch (Exception e) {
                // Cancelling on any exception routes the task to onCancelled instead of
                // onPostExecute.
                cancel(true);
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Rolls back by mode: append lowers the page and releases isLoading so the same page
            // can be retried, first load hides the spinner, refresh ends the pull indicator.
            if (!firstLoad && !refresh) {
                pages--;
                isLoading = false;
                progresFooterFL.setVisibility(View.GONE);
            } else if (!refresh) {
                progress.setVisibility(View.GONE);
            } else {
                mPullToRefreshLayout.setRefreshComplete();
                refresh = false;
            }
            // The dialog needs resources from an attached fragment and a live activity, so both
            // are checked first.
            if (isAdded() && !context.isFinishing())
                GuiUtil.showErrorDialog(
                        context,
                        getResources().getString(R.string.conection_error), 1)
                        .show();

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!firstLoad && !refresh) {
                // The adapter wraps catPosts.getPosts(), so adding to that list and notifying
                // shows the new rows.
                for (int i = 0; i < auxPosts.getPosts().size(); i++) {
                    catPosts.getPosts().add(auxPosts.getPosts().get(i));
                }
                if (postListAdapter != null) {
                    postListAdapter.notifyDataSetChanged();
                }

                isLoading = false;
                progresFooterFL.setVisibility(View.GONE);
            } else {
                if (!refresh) {
                    firstLoad = false;
                    initComponents();
                } else {
                    mPullToRefreshLayout.setRefreshComplete();
                    refresh = false;
                    // After a refresh the adapter's rows are replaced with the fetched first page.
                    if (postListAdapter != null) {
                        postListAdapter.clear();

                        for (int i = 0; i < auxPosts.getPosts().size(); i++) {
                            postListAdapter.add(auxPosts.getPosts().get(i));
                        }
                        postListAdapter.notifyDataSetChanged();
                    }

                }

            }

        }

    }

    // Genera el layout con la lista de los posts
    private void initComponents() {
        // Hides the spinner, wires pull-to-refresh to this fragment, binds the adapter to
        // catPosts' list and installs the click and scroll listeners.
        progress.setVisibility(View.GONE);
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
        ActionBarPullToRefresh.from(context).options(Options.create().build())
                .allChildrenArePullable().listener(this)
                .setup(mPullToRefreshLayout);

        progresFooterFL = (FrameLayout) view.findViewById(R.id.posts_view__progres_footer_fl);

        ListView postsLV = (ListView) view.findViewById(R.id.posts_view_list_lv);
        // The title falls back to the first category's title, then the author's name, and stays
        // null if neither exists.
        if (category == null) {
            if (catPosts.getCategories() != null)
                category = catPosts.getCategories().get(0).getTitle();
            else if (catPosts.getAuthor() != null)
                category = catPosts.getAuthor().getName();
        }
        TextView categoryTv = (TextView) view.findViewById(R.id.posts_view__categoy_title_tv);
        categoryTv.setText(category);

        // The adapter is created only when posts exist; otherwise the list is given a null
        // adapter.
        if (catPosts != null) {
            postListAdapter = new PostListSmootherAdapter(context,
                    R.layout.two_posts_row, catPosts.getPosts(), category);
        }
        postsLV.setAdapter(postListAdapter);

        postsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {

                // The clicked position indexes the same list the adapter shows.
                openPost(catPosts.getPosts().get(position));

            }
        });

        postsLV.setOnScrollListener(new AbsListView.OnScrollListener() {

            private void loadMoreData() {
                // The page is raised before the request so the background fetch asks for the next
                // one.
                pages++;
                new PostsRequest().execute();
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
                // Loading starts when scrolling stops with the last row visible: first visible 15
                // plus 5 visible rows equals a total of 20.
                if (currentVisibleItemCount > 0
                        && currentScrollState == SCROLL_STATE_IDLE) {
                    int lastItem = currentFirstVisibleItem
                            + currentVisibleItemCount;
                    if (lastItem == totalCount) {
                        // Locks on the scroll listener so isLoading is checked and set as one step
                        // and only one request starts.
                        synchronized (this) {
                            if (!isLoading) {
                                isLoading = true;
                                loadMoreData();
                            }
                        }

                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // These cached values feed the end-of-list check in onScrollStateChanged.
                currentVisibleItemCount = visibleItemCount;
                currentFirstVisibleItem = firstVisibleItem;
                totalCount = totalItemCount;
            }
        });
    }

    public void openPost(PostHeader post) {
        // Builds the extras for PostViewActivity, passing an empty category.
        Bundle bundle = new Bundle();
        bundle.putInt("post id", post.getId());
        bundle.putString("title post", post.getTitle());
        bundle.putString("post image", post.getThumbnail());
        bundle.putString("post category", "");

        Intent intent = new Intent(context, PostViewActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the URL is kept; posts, category and page are fetched or rebuilt after recreation.
        outState.putString("url", url);
    }

    @Override
    public void onRefreshStarted(View view) {
        synchronized (this) {
            // Resetting pages here makes the following append fetch page 2.
            refresh = true;
            pages = 1;
        }

        new PostsRequest().execute();
    }


}
