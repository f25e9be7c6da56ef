/*
 * Shows one post, fetched with WSController.getAuthorsPost, in a WebView and offers a subscription
 * purchase from the action bar. onCreate reads the premium flag from the intent, builds the in-app
 * purchase helper only when the application does not report premium, and starts PostRequest.
 * PostRequest's onPostExecute calls showPostContent on the main thread, which wraps the post HTML
 * in CSS sized to the screen. Links tapped in the page open either an external viewer or
 * PostsActivity. A purchase result arrives through onActivityResult, which updates the field, the
 * application flag, the bundle and the menu; onDestroy disposes the helper.
 */
package com.callazo.callazo.gui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.model.CategoryPosts;
import com.callazo.callazo.model.Post;
import com.callazo.callazo.util.IabHelper;
import com.callazo.callazo.util.InApp;
import com.callazo.callazo.ws.WSController;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorActivity extends ActionBarActivity {

	/**
	 * Intent extras; after a successful purchase the premium flag is written back into it.
	 */
	private Bundle bundle;

	private Post post;

	/**
	 * The activity itself, kept so the inner task and client classes can start activities and read
	 * resources.
	 */
	private ActionBarActivity context;

	/**
	 * Set in onCreateOptionsMenu and null before that, which is why onActivityResult checks it
	 * before hiding the subscribe item.
	 */
	private Menu menu;

	private ActionBar actionBar;

	/**
	 * Only assigned when the application is not premium, so it can stay null; onDestroy checks for
	 * that.
	 */
	private IabHelper mHelper;
	private boolean isPremium;
	private InApp inapp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		this.setContentView(R.layout.authors_fragment);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		bundle = getIntent().getExtras();
		// A missing key yields false.
		isPremium = bundle.getBoolean("isPremium");
		MarcadorInt appState = ((MarcadorInt)context.getApplicationContext());
		// The purchase helper exists only for non-premium users, so inapp and mHelper stay null
		// otherwise.
		if(!appState.isPremium()){
			inapp = new InApp(context);
			inapp.definingInAppBuying();
			mHelper = inapp.getIabHelper();
		}

		// The fetch runs on a background thread; the content is shown once it finishes.
		new PostRequest().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The extras read below use the Google Play billing response keys; other request codes go
		// to the superclass.
		if (requestCode == 1001) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The user is marked premium even if parsing the purchase JSON failed, since the
				// exception is only printed.
				isPremium = true;
				// The menu may not be inflated yet; invalidating it makes onCreateOptionsMenu run
				// again, and that reads the application flag set just below.
				if(menu != null){
					MenuItem item = menu.findItem(R.id.tabs_activity_menu_subscribe);
					item.setVisible(false);
					context.supportInvalidateOptionsMenu();
				}
				
				MarcadorInt appState = ((MarcadorInt)context.getApplicationContext());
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
		// Paired with onEndSession in onStop so each visible period is one analytics session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Show the content of the specific post
	 */
	@SuppressLint("NewApi")
	private void showPostContent() {
		// The spinner is hidden whether or not the fetch succeeded; with a null post the screen
		// stays empty.
		ProgressBar mainProgress = (ProgressBar) findViewById(R.id.authors_fragment_progress);

		mainProgress.setVisibility(View.GONE);

		if (post != null) {
			// Hardware acceleration is set on the window before the WebView loads content.
			context.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

			WebView contentWV = (WebView) findViewById(R.id.authors_fragment_content_wv);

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

			// Display.getSize is used above API 13; older devices fall back to getWidth.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				width = size.x;
			} else {
				width = display.getWidth(); // deprecated
			}

			// Margin of 40 dp in pixels; if dpToPx returns 80 on a 1080 px wide screen, the
			// content width below becomes 1000 px.
			int margin = GuiUtil.dpToPx(context, 40);

			GuiUtil.pxToDp(context, width);

			// The view is as wide as the screen minus the margin and fills the height; it is
			// centred later through its gravity.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					width - margin, FrameLayout.LayoutParams.MATCH_PARENT);

			Log.d("HTML WIDTH", "<<<<<<<<<<<<<<<<<<<<" + (width - margin));

			// The same pixel width is written into the CSS for body, img, p, table and iframe so
			// embedded media cannot grow wider than the view. The post HTML is inserted unescaped
			// inside the div.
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
					+ "a:link {color:rgb(56,163,189);text-decoration:none;} h4{padding-left:10px;}</style></head><body><div>"
					+ post.getContent() + "</div></body></html>";

			html.replaceAll("", "");

			// An empty base URL is passed and the page is decoded as UTF-8.
			contentWV.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

			params.gravity = Gravity.CENTER_HORIZONTAL;

			contentWV.setLayoutParams(params);

			// getWidth reports the last completed layout, so it can still show the old width here
			// because the new parameters have not been laid out yet.
			Log.d("WEBVIEW WIDTH", ">>>>>>>>>>>>>>>>>" + contentWV.getWidth());
		}
	}

	/**
	 * Extend the class of webview client to request the posts
	 */
	private class CustomWebViewClient extends WebViewClient {

		/**
		 * Returning true in both branches stops the WebView from navigating itself. Site links go
		 * to PostsActivity with json=1 appended: "…/a?x=1" becomes "…/a?x=1&json=1" and "…/a"
		 * becomes "…/a?json=1".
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
	 * A failed fetch only prints the exception and leaves post null, so onPostExecute still runs
	 * and just hides the spinner.
	 */
	public class PostRequest extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				// The field is written on the background thread and read on the main thread in
				// onPostExecute, after the task completes.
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
	 * The subscribe item is hidden when the application flag or the purchase helper reports
	 * premium, and isPremium is then forced true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tabs_activity, menu);
		MarcadorInt appState = ((MarcadorInt)context.getApplicationContext());
		isPremium = appState.isPremium();
		if (isPremium || inapp.isPremiun()) {
			isPremium = true;
			MenuItem item = menu.findItem(R.id.tabs_activity_menu_subscribe);
			item.setVisible(false);
		}
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.tabs_activity_menu_subscribe:
			// Subscribing needs the helper, which exists only for non-premium starts, and the user
			// must not have become premium since.
			if (inapp != null && !isPremium) {
				inapp.startSubscribe(false);
			}
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the billing helper; clearing the field stops later use of a disposed helper.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}
	/**
	 * Loads page 0 of the posts at url. On failure cancel(true) stops onPostExecute from running,
	 * so onCancelled shows a connection error instead of opening PostsActivity.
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
					getResources().getString(R.string.conection_error)).show();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			Intent intent = new Intent(context, PostsActivity.class);

			// Obtain the bundle.
			Bundle bundle = new Bundle();

			// Add the serializable class (CategoryPosts) holding the posts.
			bundle.putSerializable("category posts", posts);
			// The url travels with the posts so PostsActivity can reuse it.
			bundle.putString("url", url);

			// Add the bundle to the intent.
			intent.putExtras(bundle);

			context.startActivity(intent);
		}

	}
}
