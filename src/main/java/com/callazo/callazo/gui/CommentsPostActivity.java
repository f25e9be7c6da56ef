/*
 * Lists the comments of a post, taken from a serialized ArrayList under the key "post comments".
 * onCreate prefers the saved instance state when it holds that list and otherwise uses the intent
 * extras, then configures the action bar and fills the list. initComponents writes the comment
 * count into a header and binds a CommentsPostListAdapter to the list; the Home button acts as
 * Back.
 */
package com.callazo.callazo.gui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.callazo.callazo.R;
import com.callazo.callazo.custom.CommentsPostListAdapter;
import com.callazo.callazo.model.Comment;

import java.util.ArrayList;

public class CommentsPostActivity extends ActionBarActivity {

	private Bundle bundle;

	private ArrayList<Comment> comments;

	private ActionBar actionBar;

	private Activity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Saved state is used only if it still holds the comments; otherwise the list comes from
		// the intent.
		bundle = savedInstanceState;
		
		if(bundle == null || bundle.getSerializable("post comments") == null){
			bundle = getIntent().getExtras();
		}
		{
		actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.btn_sidebar);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.yellow_marcador));

		}
		this.setContentView(R.layout.comments_post_activity);
		// Without comments the layout is shown but neither the counter nor the list is filled.
		if (bundle.getSerializable("post comments") != null) {

			comments = (ArrayList<Comment>) bundle
					.getSerializable("post comments");

			initComponents();

		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop so each visible period forms one analytics session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Initialize the components of the comments post fragment.
	 */
	private void initComponents() {
		TextView tv = (TextView) findViewById(R.id.comments_post_activity_number_comments_tv);
		// Every "00" in the string resource is replaced with the count, so 12 comments turn "00"
		// into "12".
		tv.setText(getResources().getString(R.string.comments_post_fragment_number).replace("00", comments.size() + ""));

		ListView commentsList = (ListView) findViewById(R.id.comments_post_activity_comments_list_lv);

		CommentsPostListAdapter cpla = new CommentsPostListAdapter(context,
				R.layout.comment_post_row, comments);

		commentsList.setAdapter(cpla);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// The Home arrow behaves like the Back button.
		case android.R.id.home:
			onBackPressed();
		break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

}
