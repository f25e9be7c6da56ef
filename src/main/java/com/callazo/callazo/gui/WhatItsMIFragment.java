/*
 * Fetches one post from the web service after the activity is created, then renders its HTML in a
 * WebView. CSS caps the body, images, paragraphs, tables and iframes at the screen width minus
 * 40dp, and the WebView is centred at that width. The post field is written by PostRequest on a
 * background thread and read by showPostContent in onPostExecute. On failure the task is cancelled
 * and an error dialog appears instead, so showPostContent never runs and the progress bar stays
 * visible.
 */
package com.callazo.callazo.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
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
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.callazo.callazo.R;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.model.Post;
import com.callazo.callazo.ws.WSController;

/**
 * Display "Que es Marcador Internacional" content post
 * @category Fragment
 * */
public class WhatItsMIFragment extends Fragment {
	private View view;
	private Post post;
	private Bundle bundle;
	private Activity context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.what_its_me_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the view field exists when the request finishes.
		context = getActivity();

		// Get post
		PostRequest remoteRequest = new PostRequest();
		remoteRequest.execute();
	}

	/**
	 * Loads post content in a WebView
	 * */
	@SuppressLint("NewApi")
	private void showPostContent() {
		ProgressBar progressV = (ProgressBar) view
				.findViewById(R.id.what_its_me_fragment_progress);
		// The progress bar is hidden even when post is null, which leaves an empty screen.
		progressV.setVisibility(View.GONE);
		
		if (post != null) {
			// The flag is set on the whole activity window, not only on this WebView.
			context.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			WebView content = (WebView) view
					.findViewById(R.id.what_its_me_fragment_content_wv);
			content.setVisibility(View.VISIBLE);

			WebChromeClient wcClient = new WebChromeClient();
			content.getSettings().setPluginState(WebSettings.PluginState.ON);
			content.getSettings().setJavaScriptEnabled(true);
			content.getSettings().setAllowFileAccess(false);
			content.getSettings().setDomStorageEnabled(true);

			content.setWebChromeClient(wcClient);

			Display display = context.getWindowManager().getDefaultDisplay();
			@SuppressWarnings("deprecation")
			int width;
			Point size = new Point();
			// Display.getSize is used above HONEYCOMB_MR2, and the deprecated getWidth on older
			// versions.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
				display.getSize(size);
				width = size.x;
			}
			else{
					width = display.getWidth();			 
			}
			// The padding is 40dp in pixels: on a 720px-wide screen at density 2 it is 80, so the
			// content width is 640.
			int padding = GuiUtil.dpToPx(context, 40);
			GuiUtil.pxToDp(context, width);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					width - padding, FrameLayout.LayoutParams.FILL_PARENT);
			Log.d("HTML WIDTH", "<<<<<<<<<<<<<<<<<<<<" + (width - padding));

			// Each width rule uses the same pixel value, and images scale to it with auto height;
			// the post content is inserted as raw HTML into the div.
			String imageFilter = "<html><head><style type='text/css'> body { max-width: "
					+ (width - padding)
					+ "px !important; "
					+ "font-family: 'HelveticaNeue-Light', 'Helvetica Neue Light', 'Helvetica Neue', Helvetica, Arial, 'Lucida Grande', sans-serif;"
					+ "} img { max-width: 100% !important; width:"
					+ (width - padding)
					+ "px !important; height: auto; }"
					+ " blockquote {color:#777777;font-style:italic;} "
					+ "strong {font-family: 'Helvetica Neue', Arial, 'Lucida Grande', sans-serif;}"
					+ "p {max-width: " + (width - padding) + "px;}"
					+ " table{ width: "+ (width - padding)+ "px !important;}"
					+ "div {text-align: justify;} iframe { width:"
					+ (width - padding) + "px !important; }"
					+ "a:link {color:rgb(56,163,189);text-decoration:none;} h4{padding-left:10px;}"
					+ "</style></head><body><div>"
					+ post.getContent()
					+ "</div></body></html>";

			imageFilter.replaceAll("", "");
			// The page loads with an empty base URL and history URL, as UTF-8 text/html.
			content.loadDataWithBaseURL("", imageFilter, "text/html", "UTF-8","");

			// Center content in webView
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			// Centring the narrower view splits the 40dp padding into 20dp on each side.
			content.setLayoutParams(layoutParams);
			// getWidth reports the last layout pass, so the new parameters do not show until the
			// next one.
			Log.d("WEBVIEW WIDTH", ">>>>>>>>>>>>>>>>>" + content.getWidth());
		}
	}

	public class PostRequest extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				post = WSController.getWhatItsMePost(context);
			} catch (Exception e) {
				// A cancelled task calls onCancelled rather than onPostExecute, so the content is
				// never shown.
				cancel(true);
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// The dialog is skipped when the fragment has left its activity or the activity is
			// finishing.
			if (isAdded() && !context.isFinishing()) {
				GuiUtil.showErrorDialog(
						(context),
						getResources().getString(R.string.conection_error),
						1).show();
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Display content
			showPostContent();
		}
	}
}
