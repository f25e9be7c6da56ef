/*
 * Shows one live-text event: a header with its title, start time and author above a list of
 * comments, newest first, refreshed every ten seconds while the event is "live". onCreate reads
 * the serialized Event from the saved state or the intent extras, sets the top label and fires a
 * LiveTextCommentsRequest. That task fetches an EventWithComments in the background, and its
 * onPostExecute stores the comments and calls initComponents. The firstTime flag decides whether
 * that call builds the list, header and ad banner or only refills the adapter. onResume starts the
 * polling Timer and onPause cancels it, while non-premium users also get an in-app purchase helper
 * whose result (request code 1001) hides the subscribe item and marks the application premium.
 */
package com.callazo.callazo.gui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.custom.LiveTextCommentsListAdapter;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.model.Event;
import com.callazo.callazo.model.EventWithComments;
import com.callazo.callazo.model.LiveTextComment;
import com.callazo.callazo.util.IabHelper;
import com.callazo.callazo.util.InApp;
import com.callazo.callazo.ws.WSController;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveTextDetailsActivity extends ActionBarActivity {
	
	private ActionBarActivity activity;
	private Bundle bundle;
	private ActionBar actionBar;
	private Menu menu;
	private InApp inapp;
	private IabHelper mHelper;
	/**
	 * Starts from the extras, is overwritten from the application state in onCreateOptionsMenu,
	 * and becomes true after a successful purchase; it gates the subscribe action.
	 */
	private boolean isPremium;
	
	private Event event;
	private ArrayList<LiveTextComment> comments;
	
	private ProgressBar progress;
	private LayoutInflater inflater;
	private ListView commentsListLV;
	private TextView topTv;
	private LiveTextCommentsListAdapter commentsAdapter;
	
	/**
	 * True until initComponents has run once. It selects between building the views and refilling
	 * the adapter, and it also makes the first response keep the event passed in the intent.
	 */
	private boolean firstTime = true;
	
	/**
	 * A new Timer is created on every onResume. It is cancelled in onPause, or once the event
	 * reports "done".
	 */
	private Timer autoUpdate;
	
	/**
	 * Incremented once for each poll sent while the event is live.
	 */
	private int counter = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = this;
		
		actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.yellow_marcador));
		
        //-----------------------------------------------------------------------------------------
		//                                                                           ARGUMENTS BUILD
		//-----------------------------------------------------------------------------------------
		
        if (savedInstanceState != null){
			bundle = savedInstanceState;
		} else {
			bundle = getIntent().getExtras();
		}
        
        //Recuperamos el evento pasado por parametro.
		event = (Event) bundle.getSerializable("livetextEvent");
		// onSaveInstanceState stores no "isPremium" key, so after recreation this reads false
		// until onCreateOptionsMenu refreshes it from the application state.
		isPremium = bundle.getBoolean("isPremium");
		
		
		MarcadorInt appState = ((MarcadorInt) activity.getApplicationContext());

		// The billing helper is created only for non-premium users, so inapp and mHelper stay null
		// for premium ones, and the code that uses them checks for that.
		if(!appState.isPremium()){
			//Iniciar compras
			inapp = new InApp(activity);
			inapp.definingInAppBuying();
			mHelper = inapp.getIabHelper();
		}
       
		setContentView(R.layout.live_text_details_activity);
		
		//-----------------------------------------------------------------------------------------
		//                                                                                INFLATING
		//-----------------------------------------------------------------------------------------
		
		progress = (ProgressBar) findViewById(R.id.livetext_details_activity_progress);
		topTv = (TextView) findViewById(R.id.livetext_details_activity_title_tv);
		
		// Any status other than "done" is labelled LIVE here; the polling in onResume switches the
		// label once a refreshed event reports "done".
		if(event.getStatus().equals("done")) {
			topTv.setText("FINALIZADO");
		} else {
			topTv.setText("LIVE");
		}
		
		//-----------------------------------------------------------------------------------------
		//                                                                          INITIALIZATIONS
		//-----------------------------------------------------------------------------------------
		
		new LiveTextCommentsRequest().execute();
		
	}
	
	
	//---------------------------------------------------------------------------------------------
	//                                                                              OVERLOAD METHS
	//---------------------------------------------------------------------------------------------
	
	/** Called when the activity is destroyed */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// mHelper is null when the user was already premium at creation, hence the check; clearing
		// it afterwards prevents a second dispose.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only request code 1001 is handled here; every other result is passed to the superclass.
    	if (requestCode == 1001) { 
    		
    		// These extras are the standard Play billing response fields. A missing RESPONSE_CODE
    		// reads as 0.
    		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
    		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

    		if (resultCode == RESULT_OK) {
    			
    		    try {
    		        JSONObject jo = new JSONObject(purchaseData);
    		        String sku = jo.getString("productId");

    		    }  catch (JSONException e) {
    		        e.printStackTrace();
    		    }
    			
    		    // Any RESULT_OK marks the user premium, even when the purchase JSON fails to parse
    		    // above.
    		    isPremium = true;
    		    
	    		// menu is null until onCreateOptionsMenu has run. In that case the subscribe item
	    		// is hidden later, when the menu is built from the updated application state.
	    		if(menu != null){
	    			
	    			MenuItem item = menu.findItem(R.id.tabs_activity_menu_subscribe);
	    			item.setVisible(false);
	    			
	    			activity.supportInvalidateOptionsMenu();
	    		}
	    		
	    		((MarcadorInt) activity.getApplicationContext()).setPremium(true);
	    		
	    		// Records the new status in the bundle this screen was created from.
	    		bundle.putBoolean("isPremium", isPremium);
    		}
    	} 
    	else super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // A java.util.Timer cannot be rescheduled after cancel(), so each resume needs a fresh
	    // one.
	    autoUpdate = new Timer();
	    // With a delay of 0 and a period of 10000, the first tick fires at once and then every 10
	    // seconds. On first launch this tick therefore follows straight after onCreate's own
	    // request.
	    autoUpdate.schedule(new TimerTask() {
	        @Override
	        public void run() {
	        	
	        	// TimerTask runs on a background thread, so the work is posted to the UI thread,
	        	// where the AsyncTask must be started and the views touched.
	        	LiveTextDetailsActivity.this.runOnUiThread(new Runnable() {
	                public void run() {
	                	
	                	// event is replaced only by responses after the first one, so a status
	                	// change from "live" to "done" is seen on the tick after that response
	                	// arrives. Any other status neither polls nor stops the timer.
	                	if(event.getStatus().equals("live")) {
	                		
	        				new LiveTextCommentsRequest().execute();
	        				
	                		counter++;
	        				
	        			} else if(event.getStatus().equals("done")) {
	        				
	        				topTv.setText("FINALIZADO");
	        				autoUpdate.cancel();
	        				autoUpdate.purge();
	        				
	        			}
	                    
	                }
	            });
	        }
	    }, 0, 10000);
	}
	
	@Override
	public void onPause()
	{
		if(autoUpdate != null) autoUpdate.cancel();
	    super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// Only the event is saved; comments are fetched again by the request fired in onCreate.
		outState.putSerializable("livetextEvent", event);
		
	}
	
	//---------------------------------------------------------------------------------------------
	//                                                                             SELF DEFINED METHS
	//---------------------------------------------------------------------------------------------
	
	private void initComponents(){
		
		// On the first call this builds the list, header and banner; every later call only swaps
		// the adapter's contents, which keeps the header and the adapter.
		if(firstTime) {
			
			progress.setVisibility(View.GONE);
			
			commentsListLV = (ListView) findViewById(R.id.livetext_details_activity_list_lv);
			
			ArrayList<LiveTextComment> auxComments = new ArrayList<LiveTextComment>();
			
			// Comments are shown newest first
			if(comments != null){
				// Copies the list backwards so the newest comment comes first; for example, the
				// server list [a, b, c] is shown as c, b, a. A null list yields an empty adapter.
				for (int i = (comments.size()-1); i >= 0; i--) {
					auxComments.add(comments.get(i));
				}
			}
			
			commentsAdapter = new LiveTextCommentsListAdapter(activity, R.layout.live_text_details_comment_row, auxComments);
			
			inflater = getLayoutInflater();
			LinearLayout header = (LinearLayout) inflater.inflate(R.layout.live_text_details__header_row, null);
			
			TextView headerTV = (TextView) header.findViewById(R.id.live_text_details_header_row_title_tv);
			// The "#premium" tag is removed from the displayed title.
			headerTV.setText(event.getTitle().replace("#premium", ""));
			
			// start_date must follow this pattern. A parse failure is caught, leaves
			// startEventDate null and shows only the prefix text.
			DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
			
			TextView dateTV = (TextView) header.findViewById(R.id.live_text_details_header_row_start_time_tv);
			
			DateTime startEventDate = null;
			try {
				startEventDate = formatter.parseDateTime(event.getStart_date());
			} catch(IllegalArgumentException iae) {
				iae.printStackTrace();
			}
			if(startEventDate != null) {
				dateTV.setText("Iniciado el " + startEventDate.toString("dd-MM-yyyy HH:mm"));
			} else {
				dateTV.setText("Iniciado el ");
			}
			
			TextView authorTV = (TextView) header.findViewById(R.id.live_text_details_header_row_by_tv);
			authorTV.setText("Conducido por " + event.getAuthor());
			
			// The header is added before setAdapter, which older ListView versions require.
			commentsListLV.addHeaderView(header);
			
			commentsListLV.setAdapter(commentsAdapter);
			
			firstTime = false;
			
			// Premium users get no ad request, and the banner container is removed from the layout
			// instead.
			if(!MarcadorInt.getInstance().isPremium()) {
				
				// Look up the AdView as a resource and load a request.
				AdView mAdView = (AdView) findViewById(R.id.adView_liveText);
				AdRequest adRequest = new AdRequest.Builder()
				  .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				  .addTestDevice("YOUR_TEST_DEVICE_ID")
				  .build();
			    
				// Start loading the ad in the background.
			    mAdView.loadAd(adRequest);
			
			} else {
			    
				RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.liveText_container);
			    relativeLayout.removeView(findViewById(R.id.livetext_details_activity_banner_ll));
			    
			}
			
		} else {
			
			ArrayList<LiveTextComment> auxComments = new ArrayList<LiveTextComment>();
			
			if(comments != null){
				for (int i = (comments.size()-1); i >= 0; i--) {
					auxComments.add(comments.get(i));
				}
			}
			
			// Refilling the existing adapter keeps the header view and the list already set on the
			// ListView; notifyDataSetChanged then redraws the rows.
			commentsAdapter.clear();
			
			for(int i = 0; i < auxComments.size(); i++) {
				commentsAdapter.add(auxComments.get(i));
			}
			
			commentsAdapter.notifyDataSetChanged();
			
		}
		
	}
	
	//---------------------------------------------------------------------------------------------
	//                                                                    ACTION BAR INITIALIZATION
	//---------------------------------------------------------------------------------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		this.menu = menu;
		
		MarcadorInt appState = ((MarcadorInt) activity.getApplicationContext());
		isPremium = appState.isPremium();
		
		getMenuInflater().inflate(R.menu.tabs_activity, menu);
		
		// The || short-circuits, so inapp, which is null for users who were premium at creation,
		// is only consulted when the application state says the user is not premium.
		if( isPremium || inapp.isPremiun()){
			
			isPremium = true;
			
			MenuItem item = menu.findItem(R.id.tabs_activity_menu_subscribe);
			item.setVisible(false);
			
		}
		
		return true;
		
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        
        switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			res = true;
			break;
		case R.id.tabs_activity_menu_subscribe:
			// inapp is null for users who were premium at creation, and isPremium blocks a second
			// purchase after buying.
			if(inapp != null && !isPremium)
				inapp.startSubscribe(false);
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
        
        return res;
    }
	
	//---------------------------------------------------------------------------------------------
	//                                                                               ASYNC REQUEST
	//---------------------------------------------------------------------------------------------
	
	public class LiveTextCommentsRequest extends AsyncTask<String, Void, Void> {
		
		/**
		 * Stays null when the web-service call throws.
		 */
		EventWithComments ewc;
		
		@Override
		protected Void doInBackground(String... params) {
			
			try{
				
				ewc = WSController.getLiveTextComentsWEvent(event.getId(), activity);
				
			}catch(Exception e){
				// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a
				// failed fetch shows the error dialog and leaves the list untouched.
				cancel(true);
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			
			// The dialog is skipped while the activity is finishing, so that no window is shown on
			// a screen that is closing.
			if(!activity.isFinishing())
				GuiUtil.showErrorDialog(activity, getResources().getString(R.string.conection_error), 1).show();
	        
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(ewc != null) {
				
				// Later responses replace event, which gives the timer a fresh status to test
				// against "live" and "done".
				if(!firstTime) {
					event = ewc.getEvent();
				}
				
				comments = ewc.getComments();
				
			}
			
			// Runs even when ewc is null. comments then keeps its previous value, which on the
			// very first load is null and produces an empty list.
			initComponents();
			
		}
		
	}
	
}
