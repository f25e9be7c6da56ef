/*
 * Fragment version of the author post screen: it fetches one post with WSController.getAuthorsPost
 * and renders it in a WebView. onActivityCreated takes the host activity as context and starts
 * PostRequest; its onPostExecute calls showPostContent, which wraps the post HTML in CSS sized to
 * the screen. Links tapped in the page open either an external viewer or PostsActivity. No
 * purchase handling is done here.
 */
package com.callazo.callazo.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.callazo.callazo.R;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.model.CategoryPosts;
import com.callazo.callazo.model.Post;
import com.callazo.callazo.ws.WSController;

public class AuthorsFragment extends Fragment {

	private Bundle bundle;

	private Post post;

	/**
	 * Host activity, assigned in onActivityCreated before any task starts, so the tasks and the
	 * WebView client can use it.
	 */
	private Activity context;

	/**
	 * Root view from onCreateView; lookups go through it because the fragment has no findViewById
	 * of its own.
	 */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.authors_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();

		// The task starts only after the activity exists, so context is set when doInBackground
		// and showPostContent use it.
		new PostRequest().execute();
	}

	/**
	 * Show the content of the specific post
	 */
	@SuppressLint("NewApi")
	private void showPostContent() {
		// The spinner is hidden on both success and failure; the WebView is shown only for a
		// non-null post.
		ProgressBar mainProgress = (ProgressBar) view
				.findViewById(R.id.authors_fragment_progress);

		mainProgress.setVisibility(View.GONE);

		if (post != null) {
			context.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

			WebView contentWV = (WebView) view
					.findViewById(R.id.authors_fragment_content_wv);

			contentWV.setVisibility(View.VISIBLE);

			WebChromeClient wcClient = new WebChromeClient();

			contentWV.getSettings().setPluginState(
					WebSettings.PluginState.ON);

			contentWV.getSettings().setJavaScriptEnabled(true);

			contentWV.getSettings().setAllowFileAccess(true);

			contentWV.getSettings().setDomStorageEnabled(true);

			contentWV.setWebChromeClient(wcClient);

			contentWV.setWebViewClient(new CustomWebViewClient());

			Display display = context.getWindowManager().getDefaultDisplay();

			int width;

			// getSize is used above API 13, with getWidth as the fallback on older devices.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				width = size.x;
			} else {
				width = display.getWidth(); // deprecated
			}

			// Margin of 40 dp in pixels; e.g. 80 px on a 1080 px screen leaves 1000 px for the
			// view and for every CSS width below.
			int margin = GuiUtil.dpToPx(context, 40);

			GuiUtil.pxToDp(context, width);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					width - margin, FrameLayout.LayoutParams.MATCH_PARENT);

			Log.d("HTML WIDTH", "<<<<<<<<<<<<<<<<<<<<" + (width - margin));

			// Unlike the activity version, the CSS also left-aligns headings and removes list
			// bullets. The post HTML is inserted unescaped inside the div.
			String html = "<html>" + "<head>"
					+ "<style type='text/css'> body { " + "max-width: "
					+ (width - margin)
					+ "px !important; "
					+ "font-family: 'HelveticaNeue-Light', 'Helvetica Neue Light', 'Helvetica Neue', Helvetica, Arial, 'Lucida Grande', sans-serif;"
					+ "} img { " + "max-width: 100% !important; "
					+ "width:" + (width - margin)
					+ "px !important; "
					+ "height: auto;"
					+ " } blockquote {"
					+ "color:#777777;font-style:italic;"
					+ "}" + " strong {"
					+ "font-family: 'Helvetica Neue', Arial, 'Lucida Grande', sans-serif;"
					+ "}" + "p {" + "max-width: " + (width - margin)
					+ "px;"
					+ "} table{ width: "+(width - margin)+"px !important;" + "}" + "div {" + "text-align: justify;" + "}"
					+ " iframe { width:" + (width - margin)
					+ "px !important; }"
					+ "a:link {color:rgb(56,163,189);text-decoration:none;} h4{padding-left:10px;}h1, h2, h3, h4, h5, h6 {text-align: left; font-family: 'Helvetica Neue', Helvetica, Arial, sans-serif;}  ul {list-style:none;}</style></head><body><div>"
					+ post.getContent() + "</div></body></html>";

			html.replaceAll("", "");

			contentWV.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

			params.gravity = Gravity.CENTER_HORIZONTAL;

			contentWV.setLayoutParams(params);

			// The width logged here is from the last layout pass, not the parameters just set.
			Log.d("WEBVIEW WIDTH", ">>>>>>>>>>>>>>>>>" + contentWV.getWidth());
		}
	}

	/**
	 * Extend the class of webview client to request the posts
	 */
	private class CustomWebViewClient extends WebViewClient {

		/**
		 * Returning true keeps navigation out of the WebView. Site URLs gain json=1, joined with &
		 * when a query already exists and with ? otherwise.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView wv, String url) {
			// Links off the site open in the browser.
			if (!WSController.isSiteUrl(url)) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			Intent intent = new Intent(context, PostsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", url + (url.contains("?") ? "&" : "?") + "json=1");

			// Add the bundle to the intent.
			intent.putExtras(bundle);

			startActivity(intent);
			return true;
		}

	}
	/**
	 * On failure post stays null and showPostContent only hides the spinner.
	 */
	public class PostRequest extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				post = WSController.getAuthorsPost(context);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			showPostContent();
		}

	}

	/**
	 * Loads page 0 of the posts at url. A failure calls cancel(true), so onCancelled shows the
	 * error dialog and onPostExecute does not run.
	 */
	public class PostsRequest extends AsyncTask<String, Void, Void> {

		private CategoryPosts posts;
		String url;

		public PostsRequest(String url) {
			this.url = url;
		}

		@Override
		protected Void doInBackground(String... params) {

			try {
				posts = WSController.getUrlPosts(url, 0, context);
			} catch (Exception e) {
				e.printStackTrace();
				cancel(true);

			}
			return null;
		}

		@Override
		protected void onCancelled() {
			GuiUtil.showErrorDialog(
					context,
					getResources().getString(R.string.conection_error), 1).show();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			Intent intent = new Intent(context, PostsActivity.class);

			// Obtain the bundle.
			Bundle bundle = new Bundle();
			bundle.putBoolean("isPremium", bundle.getBoolean("isPremium"));
			// Add the serializable class (CategoryPosts) holding the posts.
			bundle.putSerializable("category posts", posts);
			bundle.putString("url", url);

			// Add the bundle to the intent.
			intent.putExtras(bundle);

			context.startActivity(intent);
		}

	}
}
