/*
 * Fetches one Post through WSController on a background AsyncTask and shows its HTML content in a
 * WebView sized to the screen width minus 40dp. onActivityCreated stores the activity and starts
 * PostRequest; on success showPostContent builds the page, and on an exception the task is
 * cancelled and an error dialog is shown.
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

public class PodcastSideFragment extends Fragment{

	
	private Activity context;
	private View view;
	private Post post;
	
	private Bundle bundle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.podcast_side_fragment, container, false);
	
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// context has to be set before the task starts, because doInBackground passes it to
		// WSController.
		context = getActivity();
		new PostRequest().execute();
		
	}
	
	@SuppressLint("NewApi")
	private void showPostContent (){
		// The progress bar is hidden whether or not a post arrived; the WebView is only shown when
		// post is non-null.
		ProgressBar progress = (ProgressBar)view.findViewById(R.id.podcast_fragment_progress);
		progress.setVisibility(View.GONE);
		
		if(post != null){
			// Turns on hardware acceleration for the whole window before the WebView loads its
			// content.
			context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,  
			                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			final WebView contentWV = (WebView)view.findViewById(R.id.podcast_fragment_content_wv);
			contentWV.setVisibility(View.VISIBLE);

			WebChromeClient wcClient = new WebChromeClient();
			
			
			contentWV.getSettings().setPluginState(WebSettings.PluginState.ON);
			contentWV.getSettings().setJavaScriptEnabled(true);
	        contentWV.getSettings().setAllowFileAccess(true);
	        contentWV.getSettings().setDomStorageEnabled(true);
	        contentWV.setWebChromeClient(wcClient);
	        
	        Display display=context.getWindowManager().getDefaultDisplay();
		    Point size = new Point();
		    int width=0;
		    // Display.getSize is used above HONEYCOMB_MR2; older versions fall back to getWidth.
		    if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
		        display.getSize(size);
		        width = size.x;
		    } else {
		        width = display.getWidth();
		    }   
		    // 40dp converted to pixels; width-px is used both as the WebView width and as the CSS
		    // width limit for the body, images, paragraphs, tables and iframes. Example: a 1080px
		    // screen at density 3 gives px 120 and a content width of 960.
		    int px = GuiUtil.dpToPx(context, 40);
		    GuiUtil.pxToDp(context, width);
		    
      		FrameLayout.LayoutParams	layoutParams = new FrameLayout.LayoutParams(width-px, FrameLayout.LayoutParams.MATCH_PARENT);
		    
			Log.d("HTML WIDTH","<<<<<<<<<<<<<<<<<<<<"+ (width-px));
			String content = "<html><head><style type='text/css'> body { max-width: "+ (width-px) + "px !important; font-family: 'HelveticaNeue-Light', 'Helvetica Neue Light', 'Helvetica Neue', Helvetica, Arial, 'Lucida Grande', sans-serif;} img { max-width: 100% !important; width:"+ (width-px) + "px !important; height: auto; } blockquote {color:#777777;font-style:italic;} strong {font-family: 'Helvetica Neue', Arial, 'Lucida Grande', sans-serif;}p {max-width: "+ (width-px) + "px;} table{ width: "+ (width-px) + "px !important;}div {text-align: justify;} iframe { width:"+ (width-px) + "px !important; }a:link {color:rgb(56,163,189);text-decoration:none;} h4{padding-left:10px;}</style></head><body><div>" + 
					post.getContent() +"</div></body></html>";
			content.replaceAll("", "");
	        contentWV.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
	       
	        // Centring the narrower WebView leaves about 20dp on each side.
	        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
	        contentWV.setLayoutParams(layoutParams);
	       
	        Log.d("WEBVIEW WIDTH",">>>>>>>>>>>>>>>>>"+contentWV.getWidth());
		}

	}

	
	public class PostRequest extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(final String... params) {
			try {
				// If this returns null without throwing, showPostContent only hides the progress
				// bar.
				post = WSController.getPodcastsPost(context);

			} catch (final Exception e) {
				// cancel(true) sends the task to onCancelled instead of onPostExecute, so
				// showPostContent is skipped and the error dialog is shown only while the fragment
				// is attached.
				cancel(true);
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			if (isAdded())
				GuiUtil.showErrorDialog(context, 
						getResources().getString(R.string.conection_error)).show();

			super.onCancelled();
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			showPostContent();
			
		}
	}


}
