/*
 * Shows a paged list of posts loaded from a URL, with pull-to-refresh, loading of the next page
 * when the list is scrolled to its end, and a subscribe menu item that is hidden for premium
 * users. onCreate reads its inputs from the saved state or, failing that, from the intent extras.
 * If no posts came in, a PostsRequest fetches page 1 and calls initComponents when it finishes;
 * otherwise initComponents runs at once. One PostsRequest class serves three modes, chosen by the
 * firstLoad and refresh flags: first load, append the next page, or replace the list after a
 * refresh. onSaveInstanceState stores the URL, posts, category and page count, so a recreated
 * activity can skip the first fetch.
 */
package com.callazo.callazo.gui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.custom.PostListSmootherAdapter;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.model.CategoryPosts;
import com.callazo.callazo.model.PostHeader;
import com.callazo.callazo.util.IabHelper;
import com.callazo.callazo.util.InApp;
import com.callazo.callazo.ws.WSController;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PostsActivity extends ActionBarActivity implements
		OnRefreshListener {

	/**
	 * Holds the saved state or the intent extras; a completed purchase also writes isPremium back
	 * into it.
	 */
	private Bundle bundle;
	private PostListSmootherAdapter postListAdapter;
	private CategoryPosts catPosts;
	private String category;
	private ActionBarActivity context;
	/**
	 * The scroll fields below are written by onScroll and read by onScrollStateChanged to detect
	 * that the end of the list is reached.
	 */
	protected int currentScrollState;
	protected int currentFirstVisibleItem;

	protected int totalCount;

	private String url;
	private int currentVisibleItemCount = 0;
	/**
	 * Guards against starting a second page request while one is running; append mode clears it
	 * when it succeeds or fails.
	 */
	private boolean isLoading = false;
	/**
	 * Page number passed to getUrlPosts. It goes up before a next-page request and down again if
	 * that request fails, so the same page is asked for next time: page 2 goes to 3, and a failure
	 * puts it back to 2.
	 */
	private int pages = 1;
	/**
	 * Together with refresh, selects the mode of PostsRequest: firstLoad means catPosts is still
	 * empty, refresh means the list is being replaced, and neither means a page is appended.
	 */
	private boolean firstLoad = false;
	private boolean refresh = false;
	private FrameLayout progresFooterFL;
	private ProgressBar progress;
	private PullToRefreshLayout mPullToRefreshLayout;
	private IabHelper mHelper;
	private boolean isPremium;
	private Menu menu;
	private InApp inapp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		// The saved state takes precedence so that restored posts and page count win over the
		// launch extras.
		bundle = savedInstanceState;

		if (bundle == null) {
			bundle = getIntent().getExtras();
		}

		// Customiza el action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.btn_sidebar);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.yellow_marcador));
		isPremium = bundle.getBoolean("isPremium");
		MarcadorInt appState = ((MarcadorInt)context.getApplicationContext());
		// The in-app billing helper is created only for users the application state does not mark
		// as premium, so inapp can be null later.
		if (!appState.isPremium()) {
			inapp = new InApp(context);
			inapp.definingInAppBuying();
			mHelper = inapp.getIabHelper();
		}

		// The layout must be set before any findViewById call below.
		setContentView(R.layout.posts_view);

		catPosts = (CategoryPosts) bundle.getSerializable("category posts");
		category = bundle.getString("post category");
		TextView categoryTv = (TextView) findViewById(R.id.posts_view__categoy_title_tv);
		categoryTv.setText(category);
		
		url = bundle.getString("url");
		pages = bundle.getInt("pages", 1);

		progress = (ProgressBar) findViewById(R.id.posts_view_progress);

		// Without posts the list cannot be built yet, so initComponents is deferred to
		// onPostExecute of the first-load request.
		if (catPosts == null) {
			synchronized (this) {
				firstLoad = true;
			}

			new PostsRequest().execute();
		} else
			initComponents();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1001 is handled as a purchase result, reading the billing extras from the
		// returned intent.
		if (requestCode == 1001) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// On success the user is marked premium even if the purchase JSON fails to parse,
			// since the exception is only logged.
			if (resultCode == RESULT_OK) {
				String sku = "";
				try {
					JSONObject jo = new JSONObject(purchaseData);
					sku = jo.getString("productId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				isPremium = true;
				if (menu != null) {
					MenuItem item = menu.findItem(R.id.tabs_activity_menu_subscribe);						
					item.setVisible(false);
					// Invalidating the menu makes onCreateOptionsMenu run again, which re-reads
					// premium status from the application state set just below.
					context.supportInvalidateOptionsMenu();
				}
				MarcadorInt appState = ((MarcadorInt)getApplicationContext());
				appState.setPremium(true);
				bundle.putBoolean("isPremium", isPremium);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session is opened here and closed in onStop, so each visible period of the
		// activity is one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Runs one fetch off the UI thread. The firstLoad and refresh flags, read when each callback
	 * runs, decide whether the result becomes catPosts, is appended to it, or replaces the adapter
	 * contents.
	 */
	public class PostsRequest extends AsyncTask<String, Void, Void> {
		CategoryPosts auxPosts;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only append mode shows the footer spinner; during the first load progresFooterFL has
			// not yet been found by initComponents.
			if (!firstLoad && !refresh)
				progresFooterFL.setVisibility(View.VISIBLE);

		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				if (!firstLoad && !refresh) {
					// Appended pages go into auxPosts, so catPosts is only changed later on the UI
					// thread.
					auxPosts = WSController.getUrlPosts(url, pages, context);
				} else if (!refresh) {
					catPosts = WSController.getUrlPosts(url, pages, context);
				} else {
					auxPosts = WSController.getUrlPosts(url, pages, context);
				}

			} catch (Exception e) {
				// Any failure cancels the task, so onCancelled runs instead of onPostExecute.
				cancel(true);
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			// Undoes the state of the failed mode: append rolls back the page and releases
			// isLoading, first load hides the spinner, and refresh ends the pull indicator.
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
			// The error dialog is skipped when the activity is already finishing.
			if (!context.isFinishing())
				GuiUtil.showErrorDialog(
						context,
						getResources().getString(R.string.conection_error))
						.show();

			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!firstLoad && !refresh) {
				// The adapter was built over catPosts.getPosts(), so adding to that list and
				// notifying is enough to show the new rows.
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
					// A refresh swaps the adapter contents for the freshly fetched first page.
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
		// Builds the list UI once catPosts exists: hides the spinner, wires pull-to-refresh to
		// this activity, binds the adapter and installs the click and scroll listeners.
		progress.setVisibility(View.GONE);
		mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
		ActionBarPullToRefresh.from(context).options(Options.create().build())
				.allChildrenArePullable().listener(this)
				.setup(mPullToRefreshLayout);

		progresFooterFL = (FrameLayout) findViewById(R.id.posts_view__progres_footer_fl);

		ListView postsLV = (ListView) findViewById(R.id.posts_view_list_lv);
		// With no category passed in, the title falls back to the first category's title, then to
		// the author's name, and stays null if neither exists.
		if (category == null) {
			if (catPosts.getCategories() != null)
				category = catPosts.getCategories().get(0).getTitle();
			else if (catPosts.getAuthor() != null)
				category = catPosts.getAuthor().getName();
		}
		TextView categoryTv = (TextView) findViewById(R.id.posts_view__categoy_title_tv);
		categoryTv.setText(category);

		postListAdapter = new PostListSmootherAdapter(context,
				R.layout.two_posts_row, catPosts.getPosts(), category);
		postsLV.setAdapter(postListAdapter);

		postsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (catPosts != null && catPosts.getPosts() != null)
					openPost(catPosts.getPosts().get(position));

			}
		});

		postsLV.setOnScrollListener(new AbsListView.OnScrollListener() {

			private void loadMoreData() {
				// The page is incremented before the request so doInBackground fetches the next
				// page.
				pages++;
				new PostsRequest().execute();
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				currentScrollState = scrollState;
				// A next page loads once scrolling stops with the last row visible: first visible
				// 15 plus 5 visible rows equals a total of 20, so page loading starts.
				if (currentVisibleItemCount > 0
						&& currentScrollState == SCROLL_STATE_IDLE) {
					int lastItem = currentFirstVisibleItem
							+ currentVisibleItemCount;
					if (lastItem == totalCount) {
						// Here this is the scroll listener; the check and set of isLoading
						// together let only one request start.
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
				currentVisibleItemCount = visibleItemCount;
				currentFirstVisibleItem = firstVisibleItem;
				totalCount = totalItemCount;
			}
		});
	}

	public void openPost(PostHeader post) {
		// Builds the extras PostViewActivity is started with, passing an empty category.
		Bundle bundle = new Bundle();
		bundle.putInt("post id", post.getId());
		bundle.putString("title post", post.getTitle());
		bundle.putString("post image", post.getThumbnail());
		bundle.putString("post category", "");

		Intent intent = new Intent(context, PostViewActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match those read in onCreate, so a restored activity reuses the loaded posts
		// and page count.
		outState.putString("url", url);
		outState.putSerializable("category posts", catPosts);
		outState.putString("post category", category);
		outState.putInt("pages", pages);
	}

	@Override
	public void onRefreshStarted(View view) {
		synchronized (this) {
			// A refresh restarts paging at 1, so the next append fetches page 2.
			refresh = true;
			pages = 1;
		}

		new PostsRequest().execute();
	}

		public boolean onCreateOptionsMenu(Menu menu) {
			this.menu = menu;
			MarcadorInt appState = ((MarcadorInt)context.getApplicationContext());
			isPremium = appState.isPremium();
			getMenuInflater().inflate(R.menu.tabs_activity, menu);
			// The condition short-circuits, so inapp, created only for non-premium users, is
			// checked only when the application state says not premium.
			if (isPremium || inapp.isPremiun()) {
				isPremium = true;
				menu.findItem(R.id.tabs_activity_menu_subscribe).setVisible(false);
			}
			return true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			boolean res = false;
			switch (item.getItemId()) {

			// The home button behaves like the back button.
			case android.R.id.home:
				onBackPressed();
				res = true;
				break;

			case R.id.tabs_activity_menu_subscribe:
				// The purchase flow starts only when the billing helper exists and the user is not
				// premium; the item counts as handled either way.
				if (inapp != null) {
					if (!isPremium)
						inapp.startSubscribe(false);
				}
				res = true;
				break;

			default:
				res = super.onOptionsItemSelected(item);
				break;
			}
			return res;

		}

		
}
