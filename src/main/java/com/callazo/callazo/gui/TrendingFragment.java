/*
 * Shows the trending posts as a list whose first post also appears as a clickable header image,
 * with pull-to-refresh. The list comes from the fragment arguments or saved state under the
 * "trending post" key, and the screen is built only when that list is present. A pull, or the
 * "open from side menu" flag, starts TrendingRequest, which fetches on a background thread,
 * replaces the posts field and the bundle entry, then refills the adapter and header on the UI
 * thread. A failed fetch cancels the task and shows a connection error dialog instead.
 * onSaveInstanceState writes the current list back under the same key.
 */
package com.callazo.callazo.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.custom.TwoImagePostListAdapter;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.gui.util.Utils;
import com.callazo.callazo.model.Category;
import com.callazo.callazo.model.CategoryPosts;
import com.callazo.callazo.model.PostHeader;
import com.callazo.callazo.ws.WSController;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Display the trending post, along with a post image as header
 * @category Fragment
 * */
public class TrendingFragment extends Fragment implements
		OnRefreshListener {

	public static final int COD_INTERSTITIAL = 6787;
	private LayoutInflater inflater;

	private Context context;
	private ListView postLV;
	private TwoImagePostListAdapter twoIPostLA;
	private ArrayList<PostHeader> posts;
	private View headerPostImageV;
	private PullToRefreshLayout mPullToRefreshLayout;
	private boolean refresh = false;
	private Bundle bundle;
	private View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.trending_fragment, container, false);
		v.findViewById(R.id.trending_fragment_container).requestFocus();
		this.inflater = inflater;

		context = getActivity();
		if (savedInstanceState == null){
			bundle = this.getArguments();
		}
		else{
			bundle = savedInstanceState;
		}
		// Unchecked cast of the list stored by onSaveInstanceState or TrendingRequest; a missing
		// key leaves posts null, and then only the bare layout is returned.
		posts = (ArrayList<PostHeader>) bundle
				.getSerializable("trending post");

		// The host must be an ActionBarActivity whose layout contains the tabs_activity_container
		// drawer, or these casts and calls fail.
		ActionBar actionabar = ((ActionBarActivity) context)
				.getSupportActionBar();
		actionabar.setDisplayHomeAsUpEnabled(true);
		actionabar.setHomeButtonEnabled(true);
		DrawerLayout mDrawerLayout = (DrawerLayout) ((Activity) context)
				.findViewById(R.id.tabs_activity_container);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		// This flag is never saved by onSaveInstanceState, so after a restore getBoolean returns
		// false and no automatic refresh starts.
		refresh = bundle.getBoolean("open from side menu");
		if (posts != null)
			initComponents();

		return v;
	}

	private void initComponents() {

		/* Pull to refresh setup */
		mPullToRefreshLayout = (PullToRefreshLayout) v
				.findViewById(R.id.ptr_layout);
		// Every child of the layout can start a pull, and each pull calls onRefreshStarted on this
		// fragment.
		ActionBarPullToRefresh
				.from((Activity) context)
				.options(Options.create().build())
				.allChildrenArePullable()
				.listener(this)
				.setup(mPullToRefreshLayout);
		postLV = (ListView) v.findViewById(R.id.trending_fragment_lv);

		twoIPostLA = new TwoImagePostListAdapter(context,
				R.layout.two_image_post_row, posts, "TRENDING");

		headerPostImageV = (LinearLayout) inflater.inflate(
				R.layout.header_post_image_row, null);
		headerPostImageV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("TrendingFragment", "Click FIRST item!");
				// The listener reads the posts field when clicked, so after a refresh it opens the
				// current first post; an empty refresh leaves nothing to open.
				if (posts.isEmpty())
					return;
				openPost(posts.get(0));
				// Shows Interstitial Ad if Free version
				if (!MarcadorInt.getInstance().isPremium()) {
					Utils.getInterstitial((Activity)context);
				}
			}
		});
		ImageView headerPostIV = (ImageView) headerPostImageV
				.findViewById(R.id.header_post_image_row_iv);
		TextView headerPostTV = (TextView) headerPostImageV
				.findViewById(R.id.header_post_image_row_tv);

		// A failure while loading the header thumbnail is logged so that the rest of the setup
		// still runs.
		try {
			Picasso.with(context).
					load(posts.get(0).getThumbnail()).centerCrop()
					.fit().into(headerPostIV);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ERROR imagen", "header");
		}
		headerPostTV.setText(posts.get(0).getTitle());

		// The header is added before the adapter is set, which older ListView versions require; it
		// takes list position 0, ahead of the adapter rows.
		postLV.addHeaderView(headerPostImageV);
		postLV.setAdapter(twoIPostLA);

		// Started once the adapter holds the shown list: the request replaces the posts field,
		// and onPostExecute refills the adapter from it.
		if (refresh) {
			mPullToRefreshLayout.setRefreshing(true);
			new TrendingRequest().execute();
		}
	}

	/**
	 * Passes the post id, title, thumbnail and the fixed "TRENDING" category as extras to
	 * PostViewActivity.
	 */
	public void openPost(PostHeader post) {
		Bundle bundle = new Bundle();
		bundle.putInt("post id", post.getId());
		bundle.putString("title post", post.getTitle());
		bundle.putString("post image", post.getThumbnail());
		bundle.putString("post category", "TRENDING");
		Intent nextActivity = new Intent(context, PostViewActivity.class);
		nextActivity.putExtras(bundle);
		context.startActivity(nextActivity);
	}

	@Override
	public void onRefreshStarted(View view) {
		// Each pull starts a new task.
		TrendingRequest trc = new TrendingRequest();
		trc.execute();
	}

	/**
	 * Refresh list of posts from webservice. (Show trending posts)
	 * @category AsynTask
	 * */
	public class TrendingRequest extends AsyncTask<String, Void, Void> {

		ArrayList<Category> categories = null;
		CategoryPosts catPostTrending = null;

		@Override
		protected Void doInBackground(String... params) {
			try {
				catPostTrending = WSController
						.getTrending((Activity) context);

				// Only the field is replaced here; the adapter is refilled later, on the UI
				// thread, in onPostExecute.
				posts = catPostTrending.getPosts();
				// Keeps the bundle holding the newest list.
				bundle.putSerializable("trending post", posts);
			} catch (Exception e) {
				// After cancel, onCancelled runs instead of onPostExecute, so the adapter and
				// header keep their old posts.
				cancel(true);
				e.printStackTrace();

			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// The refresh indicator is stopped on both the failure path and the success path.
			mPullToRefreshLayout.setRefreshComplete();
			// No dialog is shown on a finishing activity, nor once the fragment has left it.
			if (isAdded() && !((Activity) context).isFinishing()) {
				GuiUtil.showErrorDialog(((Activity) context), getResources()
						.getString(R.string.conection_error),
						1).show();
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			mPullToRefreshLayout.setRefreshComplete();
			if (twoIPostLA != null) {
				// The adapter is emptied and then refilled in order: with 10 fetched posts it ends
				// up with exactly those 10 rows.
				twoIPostLA.clear();
				for (int i = 0; i < posts.size(); i++) {
					twoIPostLA.add(posts.get(i));
				}
				twoIPostLA.notifyDataSetChanged();

			}
			ImageView headerPostIV = (ImageView) headerPostImageV
					.findViewById(R.id.header_post_image_row_iv);
			TextView headerPostTV = (TextView) headerPostImageV
					.findViewById(R.id.header_post_image_row_tv);

			// Display header post
			if (!posts.isEmpty()) {
				// Unlike the first load, a placeholder is shown while the new thumbnail downloads;
				// an empty result leaves the old header as it was.
				Picasso.with(context)
						.load(posts.get(0).getThumbnail())
						.placeholder(R.drawable.header_home_placeholder)
						.into(headerPostIV);
				headerPostTV.setText(posts.get(0).getTitle());
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		// Saved under the key that onCreateView reads when it is given a saved state.
		outBundle.putSerializable("trending post", posts);
	}
}
