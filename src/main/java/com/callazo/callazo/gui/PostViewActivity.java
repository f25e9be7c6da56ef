/*
 * Shows one news post: a header with image, title and category, then author, date and the HTML
 * body in a WebView, with ads, a subscription menu item, font-size controls, comments and sharing.
 * The state lives in `bundle`, which holds either the saved instance state or the intent extras.
 * `onCreate` and `initComponents` read it, `PostRequest` fills it, and `onSaveInstanceState`
 * copies it back out. If no serialized post is present, or a "post url" is given, `PostRequest`
 * loads the post off the UI thread and then calls `showPostContent`. Otherwise the post is shown
 * at once. Links tapped in the body are routed by `CustomWebViewClient`.
 */
package com.callazo.callazo.gui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.flurry.FlurryController;
import com.callazo.callazo.gui.util.CropBottonTransformation;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.model.Post;
import com.callazo.callazo.model.PostCategory;
import com.callazo.callazo.util.IabHelper;
import com.callazo.callazo.util.InApp;
import com.callazo.callazo.ws.WSController;
import com.squareup.picasso.Picasso;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class PostViewActivity extends ActionBarActivity {

	private Post post;
	private ActionBar actionBar;
	private LinearLayout scrollLL;
	private WebView contentWV;
	private ImageButton plusLettersIB;
	private ImageButton minusLetterIB;
	private LinearLayout hidenOptionsLL;
	private ImageButton commentsIB;
	private ImageButton saveIB;
	private float hidenOptionsHeight;
	/**
	 * Keeps the visible window flag: true between onResume and onPause, so the connection error
	 * dialog is shown only while the screen is in front.
	 */
	private boolean sliding=false;
	private ActionBarActivity context;
	private IabHelper mHelper;
	private InApp inapp;
	private Bundle bundle;
	private String category;
	private Menu menu;
	private boolean firstTimeSlideUp=true;
	private RelativeLayout slideRL;
	private boolean running;
	private boolean isPremium;
	private boolean audioPlaying=false;
	/**
	 * True while a post named by a link URL is being loaded; onPostExecute then rebuilds the
	 * header from the freshly filled bundle and resets this flag.
	 */
	private boolean fromURL=false;
	private String url="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context=this;

		// A restored state wins over the intent extras; both use the same keys, so the rest of the
		// class reads them alike.
		bundle=savedInstanceState;
		if(bundle==null)
			bundle=getIntent().getExtras();

		actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.btn_sidebar);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.yellow_marcador));

		isPremium=bundle.getBoolean("isPremium");

		// The purchase helper is created only for non-premium users, so inapp and mHelper stay
		// null for premium ones.
		MarcadorInt app = (MarcadorInt) context.getApplicationContext();
		if(!app.isPremium()){
			inapp=new InApp(context);
			inapp.definingInAppBuying();
			mHelper=inapp.getIabHelper();
		}
		
		setContentView(R.layout.post_view_activity);

		initComponents();

		// A "post url" forces a network load even when a post is serialized, because
		// onSaveInstanceState also stores the url; a restored link-opened screen fetches again.
		if((bundle.getSerializable("post")==null) || (bundle.getString("post url")!=null)){
			if(bundle.getString("post url")!=null){
				url=bundle.getString("post url");
				fromURL=true;
			}
			new PostRequest().execute();
		}

		else{
			post=(Post) bundle.getSerializable("post");

			showPostContent();
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1001 is the purchase flow's result; on RESULT_OK the user becomes premium
		// in the field, in the application object and in the bundle, and the subscribe item is
		// hidden and the menu redrawn.
		if(requestCode == 1001){           

			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == RESULT_OK) {
				JSONObject jo = null;
				String productId="";
				try {
					jo = new JSONObject(purchaseData);
					productId+=jo.getString("productId");

				} catch (JSONException e) {
					e.printStackTrace();
				}

				
				// lo volvemos premium
				isPremium=true;
				if(menu!=null){
					MenuItem submenuItem=menu.findItem(R.id.tabs_activity_menu_subscribe);
					submenuItem.setVisible(false);
					context.supportInvalidateOptionsMenu();
				}
				MarcadorInt app = (MarcadorInt) context.getApplicationContext();
				app.setPremium(true);
				bundle.putBoolean("isPremium", isPremium);
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Each header and post key is carried from the working bundle so a recreated activity can
		// take the direct-display branch in onCreate without a new request.
		outState.putInt("post id", bundle.getInt("post id"));
		outState.putString("title post", bundle.getString("title post"));
		outState.putString("post image", bundle.getString("post image"));
		outState.putString("post category", bundle.getString("post category"));
		outState.putSerializable("post", bundle.getSerializable("post"));
		outState.putSerializable("post url", bundle.getString("post url"));
	}

	private void initComponents() {
		
		ImageView postIV = (ImageView) findViewById(R.id.post_view_activity_image_iv);
		
		CropBottonTransformation crop=new CropBottonTransformation();
		
		TextView categoryTV = (TextView) findViewById(R.id.post_view_activity_categoy_ns_tv);
		category=bundle.getString("post category");
		categoryTV.setText(category);

			// The image loads only for a non-null, non-empty URL; otherwise the view keeps its
			// layout default.
			if(bundle.getString("post image")!=null){
				if(!bundle.getString("post image").equals("")){
	
						Picasso.with(context).load(bundle.getString("post image")).centerCrop().fit().placeholder(R.drawable.home_placeholder).into(postIV); 

				}
			}

		TextView postTitleTV=(TextView) findViewById(R.id.post_view_activity_title_tv);
		postTitleTV.setText(bundle.getString("title post"));

		scrollLL=(LinearLayout) findViewById(R.id.post_view_activity_scroll_ll);

		// Free users get a banner ad; for premium users the banner container is removed from the
		// layout, so it takes no space.
		if(!MarcadorInt.getInstance().isPremium()){
			// Create an ad.
			final AdView mAdView = (AdView)findViewById(R.id.adView_postView);

			AdRequest adRequest = new AdRequest.Builder().build();

			// Start loading the ad in the background.
			mAdView.loadAd(adRequest);
		}
		else{
			// remuevo las vistas de la publicidad
			RelativeLayout relativeLayout=(RelativeLayout) findViewById(R.id.postView_container);
			relativeLayout.removeView(findViewById(R.id.post_view_activity_banner_ll));			
		}
	}

	private void showPostContent() {
		
		// Runs on the UI thread, either from onCreate or from PostRequest.onPostExecute, and ends
		// the loading state first in both paths.
		ProgressBar progersBar= (ProgressBar) findViewById(R.id.post_view_activity_progress);
		progersBar.setVisibility(View.GONE);		

		if(post!=null){

			// When the header was built before the post was fetched, the category was null then,
			// and PostRequest has since stored the first category's title in the bundle.
			if(category==null){ // preguntamos si no tenemos la categoria del post para poderla mostrar
				TextView categoryTV = (TextView) findViewById(R.id.post_view_activity_categoy_ns_tv);
				categoryTV.setText(bundle.getString("post category"));
			}

			LinearLayout dateLL = (LinearLayout) findViewById(R.id.post_view_activity_date_ll);
			dateLL.setVisibility(View.VISIBLE);


			// formating date
			DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
			// The modified time is parsed as "yyyy-MM-dd HH:mm:ss" and shown as day, "de", the
			// month name and the year, matching the app's Spanish strings.
			DateTime eventDate = formatter.parseDateTime(post.getModified());
			TextView dateTV = (TextView) findViewById(R.id.post_view_activity_modified_date_tv);
			// con joda time
			dateTV.setText(eventDate.toString("dd") +" de " +eventDate.toString("MMMM")+" de "+eventDate.toString("yyyy"));

			LinearLayout authorLL=(LinearLayout) findViewById(R.id.post_view_activity_author_ll);
			authorLL.setVisibility(View.VISIBLE);

			TextView authorTV=(TextView) findViewById(R.id.post_view_activity_by_name_tv);
			authorTV.setText(post.getAuthor().getName());

			// Tapping the author opens a post list built from the author-posts API for this
			// author's id.
			authorTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent=new Intent(context,PostsActivity.class);
					Bundle b=new Bundle();
					b.putString("url", "http://www.news-site.example/api/get_author_posts/?author_id="+post.getAuthor().getId());
					intent.putExtras(b);
					startActivity(intent);
				}
			});
			
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			
			// para cargar el post
			contentWV = (WebView) findViewById(R.id.post_view_activity_content_wv);
			contentWV.setHorizontalScrollBarEnabled(false);
			
			// fija la coordenada horizontal del toque para evitar el desplazamiento lateral
			contentWV.setOnTouchListener(new View.OnTouchListener(){
				// The x coordinate of the last ACTION_DOWN, kept by this listener between events.
				float m_downX = 0;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN: {
						m_downX = event.getX();
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_MOVE: {
						// Moving every later event to the down x leaves only vertical movement, so
						// the page cannot pan sideways; returning false lets the WebView still
						// scroll.
						event.setLocation(m_downX, event.getY());
						break;
					}

					}

					return false;
				}
			});

			contentWV.setVisibility(View.VISIBLE);
			
			WebChromeClient wcClient = new WebChromeClient();
			
			contentWV.getSettings().setPluginState(WebSettings.PluginState.ON);
			contentWV.getSettings().setJavaScriptEnabled(true); 
			contentWV.getSettings().setAllowFileAccess(true);
			contentWV.getSettings().setDomStorageEnabled(true);
			
			contentWV.setWebChromeClient(wcClient);
			contentWV.setWebViewClient(new CustomWebViewClient());

			// ancho del contenido: ancho de pantalla menos 40dp
			Display display = getWindowManager().getDefaultDisplay(); 
			Point size = new Point();
			int width = 0;
			// getSize needs API 13; older devices use the deprecated getWidth, both giving the
			// width in pixels.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
				display.getSize(size);
			    width = size.x;
			}
			else{
			    width = display.getWidth();  
			}
			
			int widthPX=width;
			
			Resources r  = getResources();
			// With xdpi 320, dpToPx(40) gives 80, so on a 1080-pixel-wide screen the content width
			// is 1000 pixels.
			int px=dpToPx(40);
			widthPX=width-px;
	       
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthPX, LinearLayout.LayoutParams.MATCH_PARENT);
			
			// The body is wrapped in a style sheet that sizes images, tables and iframes to the
			// view width, and is loaded with the site root as base so relative links resolve.
			String yourHTML="<html><head><style type='text/css'> body { max-width: 100% !important; font-family: 'HelveticaNeue-Light', 'Helvetica Neue Light', 'Helvetica Neue', Helvetica, Arial, 'Lucida Grande', sans-serif;}"+
			" img { width:100% !important; max-width: 100% !important;div[style]{max-width:100% !important;}height: auto !important; }"+ 
					" blockquote {color:#777777;font-style:italic;} strong {font-family: 'Helvetica Neue', Arial, 'Lucida Grande', sans-serif;}"+
					"p {max-width: 100%;} table{ width: 100% !important;}"+
					"div {text-align: justify;}" +
					" iframe { width:100% !important; }"+
					"a:link {color:rgb(56,163,189);text-decoration:none;}" +
					" h4{padding-left:10px;}h1, h2, h3, h4, h5, h6 {text-align: left; font-family: 'Helvetica Neue', Helvetica, Arial, sans-serif;} </style></head><body>" +
				"<div>"+
				post.getContent()
				.replaceAll("(width|height|style)=\"[a-zA-Z0-9:;\\.\\s\\(\\)\\-\\,\\;]*\"", "$1=''")
				+
			"</div></body></html>";

			contentWV.loadDataWithBaseURL("http://www.news-site.example/", yourHTML, "text/html", "UTF-8", null);
			
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			contentWV.setLayoutParams(lp);
		}
	}
	
	public int dpToPx(int dp)
	{
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    // Scales by horizontal dpi over the 160 dpi baseline rather than by the density bucket: 40
	    // dp at xdpi 240 gives round(40 * 1.5) = 60 px.
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	}
	
	private class CustomWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView wv, String url) {
	    	
	    	// The raw URL is stored in the activity field before the scheme is added.
	    	PostViewActivity.this.url=url;
	    	
	    	if((!url.contains("https://")) && (!url.contains("http://"))){
	    		url="https://"+url;
	    	}
	    	
	    	String extension=FilenameUtils.getExtension(url);
	    	
	    	// Links to jpg or png files fall through with no action; since true is returned for
	    	// every URL, the WebView itself never navigates.
	    	if(!(extension.equals("jpg")) && !(extension.equals("png"))){
	    		// esto es para que al momento de marcar etiquetas no se vaya al navegador
			
	    		if(url.contains("/etiqueta/") || url.contains("/articulos/")){
	    			Intent intent=new Intent(context,PostsActivity.class);
	    			// The shared bundle is updated and passed on, so the post list receives this
	    			// screen's keys plus "url" with "?json=1" appended to request the JSON form.
	    			bundle.putString("url", url+"?json=1");
	    			intent.putExtras(bundle);
	    			startActivity(intent);
	    		}
	    		else if((extension.length()==0) && (url.contains("www.news-site.example"))&&(url.length()>20)){
	    			Intent intent=new Intent(context,PostViewActivity.class);
	    			intent.putExtras(bundle);
	    			intent.putExtra("post url", url+"?json=1");
	    			startActivity(intent);
	    		}
	    		else{
	    			// Anything else opens in an external app chosen by the system.
	    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    			context.startActivity(intent);
	    		} 
	    	}
	    	
	    	return true;
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		this.menu=menu;
		MarcadorInt app = (MarcadorInt) context.getApplicationContext();
		// Premium state is re-read from the application object each time the menu is built, so a
		// purchase made elsewhere hides the subscribe item here too.
		isPremium=app.isPremium();

		getMenuInflater().inflate(R.menu.post_view_activity, menu);

		if(isPremium || inapp.isPremiun()){
			isPremium=true;
			MenuItem submenuItem=menu.findItem(R.id.tabs_activity_menu_subscribe);
			submenuItem.setVisible(false);
		}

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled;
		
		switch (item.getItemId()) {

		case android.R.id.home:
			onBackPressed();
			handled=true;
			break;
			
		case R.id.tabs_activity_menu_subscribe:
			// Subscribing starts only when the helper exists and the user is not already premium;
			// the item counts as handled either way.
			if((inapp!=null) && (!isPremium))
				inapp.startSubscribe(false);
			handled=true;
			break;

		case R.id.post_view_activity_menu_plus_text:
			
			changeFontSize(true);

			handled=true;
			break;

		case R.id.post_view_activity_menu_minus_text:

			changeFontSize(false);

			handled=true;
			break;

		case R.id.post_view_activity_menu_comments:
			
			// The comment and share actions do nothing until the post has loaded, which matters
			// while PostRequest is still running.
			if(post!=null){
					Intent intent=new Intent(context, CommentsPostActivity.class);
					Bundle b=new Bundle();
					b.putSerializable("post comments",post.getComents());
					intent.putExtras(b);
					startActivity(intent);
			}
			handled=true;
			break;

		case R.id.post_view_activity_menu_share:
			
			if(post!=null){
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, "via @newsapp_example");
				i.putExtra(android.content.Intent.EXTRA_TEXT,post.getTitle()+" "+"www.news-site.example/?p="+post.getId());
				startActivity(Intent.createChooser(i, "Compartir"));
			}
			// The share event is logged even when no post was loaded and nothing was shared.
			new ShareTask().execute();
			handled=true;
			break;
			
		default:
			handled=super.onOptionsItemSelected(item);
			break;

		}

		return handled;
	}
	
	private void changeFontSize(boolean plus){

		if(contentWV!=null){
			if(contentWV.getSettings()!=null){
				
				// Each tap moves the WebView default font size by 3, e.g. 16 to 19 or 16 to 13; no
				// bound is applied.
				final int INCREMENT=3;
			
				int fSize=contentWV.getSettings().getDefaultFontSize();
				
				if(plus){
					contentWV.getSettings().setDefaultFontSize(fSize+INCREMENT);
				}
				else{
					contentWV.getSettings().setDefaultFontSize(fSize-INCREMENT);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		running=true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		running=false;
		super.onPause();
	}

	class ShareTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... arg0) {

			FlurryController.sharedArticle();
			
			return null;
		}

	}
	
	class PostTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... arg0) {

			// Logs the read only when a post exists, after PostRequest has finished.
			if(post!=null)
				FlurryController.readedArticle(post.getTitle());
			return null;
		}

	}

	public class PostRequest extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... params) {

			// Runs off the UI thread; the fetched post and its header values are written into the
			// bundle so initComponents and onSaveInstanceState read them later.
			try {
				if(!fromURL){
					post = WSController.getPost(bundle.getInt("post id"),context);

					bundle.putSerializable("post", post);

					if(post.getCategories()!=null)
						bundle.putString("post category", ((PostCategory)(post.getCategories().get(0))).getTitle());
				}
				else{
					post = WSController.getPostFromURL(url,context);

					bundle.putSerializable("post", post);
					if(post.getCategories()!=null)
						bundle.putString("post category", ((PostCategory)(post.getCategories().get(0))).getTitle());
					// For a link-opened post the id, title and thumbnail are known only now, so
					// they are stored for the header rebuild and for saving state.
					bundle.putInt("post id", post.getId());
					bundle.putString("title post", post.getTitle());
					bundle.putString("post image", post.getThumbnail());
				}

			} catch (Exception e) {

				// Any failure cancels the task, so onCancelled runs instead of onPostExecute and
				// no content is shown.
				cancel(true);
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			// The error dialog is skipped when the activity is not in front.
			if(running)
				GuiUtil.showErrorDialog(context, getResources().getString(R.string.conection_error)).show();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			if(!fromURL)
				showPostContent();
			else{
				fromURL=false;
				// initComponents runs again here because the title, image and category keys were
				// only just filled from the fetched post.
				initComponents();
				showPostContent();
			}

			new PostTask().execute();
		}

	} 
}
