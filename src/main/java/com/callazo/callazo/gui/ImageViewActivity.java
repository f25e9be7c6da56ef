/*
 * Displays one remote image whose URL arrives under the "imageUrl" key. The key is read from the
 * saved state after the activity is recreated, or otherwise from the launching intent's extras.
 * onCreate sets up the action bar with an up arrow, then Picasso loads the URL into the layout's
 * ImageView. onSaveInstanceState writes the URL back under the same key so a recreated screen
 * shows the same image, while onStart and onStop open and close an analytics session.
 */
package com.callazo.callazo.gui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.callazo.callazo.R;
import com.squareup.picasso.Picasso;

public class ImageViewActivity extends ActionBarActivity {
	
	private Activity context;
	private ActionBar actionBar;
	private String imageUrl;
	private Bundle bundle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		// The saved state is non-null only when the activity is being recreated, so a fresh launch
		// falls through to the intent extras.
		bundle = savedInstanceState;
		
		if(bundle == null){
			bundle = getIntent().getExtras();
		}
		
		imageUrl = bundle.getString("imageUrl");
		
		actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
		
		setContentView(R.layout.image_view);
		
		//-----------------------------------------------------------------------------------------
		//                                                                                INFLATING
		//-----------------------------------------------------------------------------------------
		
		ImageView image = (ImageView) findViewById(R.id.image_view_image_iv);
		
		// fit() waits until the ImageView has been measured, and centerInside() scales the image
		// to fit inside it without cropping or distortion; the placeholder shows until the
		// download completes.
		Picasso.with(context).load(imageUrl).fit().centerInside().placeholder(R.drawable.home_placeholder).into(image);
		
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
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// This key must match the one read in onCreate, or a rotated screen would lose its URL.
		outState.putString("imageUrl", imageUrl);
		
	}
	
	//---------------------------------------------------------------------------------------------
	//                                                                    ACTION BAR INITIALIZATION
	//---------------------------------------------------------------------------------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.tabs_activity, menu);
		
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean res = false;
		
		switch (item.getItemId()) {
		// The up arrow behaves exactly like the back button, returning to whatever screen opened
		// this one.
		case android.R.id.home:
			onBackPressed();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		
		return res;
		
	}
	
}
