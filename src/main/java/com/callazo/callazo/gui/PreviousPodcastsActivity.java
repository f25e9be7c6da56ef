/*
 * Shows a list of podcasts and opens the player for the tapped one. The list comes from the
 * application-wide cache in MarcadorInt. When that cache is null, the list is requested with
 * ParseRequest. On response code 55 the result is stored back in the cache and shown. monthSum is
 * read from the saved state or the launching intent, kept across recreation, and passed to the
 * player along with the tapped position and the premium flag.
 */
package com.callazo.callazo.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.custom.PreviousPodcastsLisadapter;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.model.ParsePodcast;
import com.callazo.callazo.ws.ParseRequest;
import com.callazo.callazo.ws.ParsedResponseListener;

import java.util.ArrayList;

/**
 * Lists the podcasts PodcastFragment loaded (newest first); a tap opens the player on that podcast.
 */
public class PreviousPodcastsActivity extends ActionBarActivity implements ParsedResponseListener {

    private ActionBarActivity context;
    private ArrayList<ParsePodcast> podcasts;
    private ListView podcastsLV;
    /**
     * Month offset for the podcast request; it stays 0 when neither the saved state nor the extras
     * carry "month_sum".
     */
    private int monthSum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The saved state wins over the intent extras, so a recreated activity keeps the value it
        // stored in onSaveInstanceState.
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            monthSum = bundle.getInt("month_sum");
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.btn_sidebar);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.yellow_marcador));

        setContentView(R.layout.previous_podcasts_activity);
        podcastsLV = (ListView) findViewById(R.id.previous_podcasts_activity_list_lv);
        podcastsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openPodcast(position);
            }
        });

        // A cached list is reused without a new request; null means nothing has been loaded yet.
        podcasts = MarcadorInt.getInstance().getPodcasts();
        if (podcasts != null) {
            initList();
        } else {
            // The request is asynchronous, and its outcome arrives in onParsedResponse or
            // onErrorParsingReceivingResponse.
            new ParseRequest(this).getParsePodcast(monthSum);
        }
    }

    private void initList() {
        podcastsLV.setAdapter(new PreviousPodcastsLisadapter(context, R.layout.previous_podcast_row, podcasts));
    }

    private void openPodcast(int position) {
        boolean isPremium = ((MarcadorInt) getApplicationContext()).isPremium();

        Bundle bundle = new Bundle();
        bundle.putBoolean("isPremium", isPremium);
        // Only the row index is sent, not the podcast; it indexes the list cached in MarcadorInt,
        // which is the one shown here.
        bundle.putInt("podcastPosition", position);
        bundle.putInt("month_sum", monthSum);

        Intent intent = new Intent(context, NewPlayPodcastActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("month_sum", monthSum);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onParsedResponse(int responseCode, Object parsedResponse) {
        // Any other response code is ignored, and the list then stays without an adapter.
        if (responseCode == 55) {
            // This is an unchecked cast: the listener receives an Object, which is taken to be the
            // podcast list for this code.
            podcasts = (ArrayList<ParsePodcast>) parsedResponse;
            MarcadorInt.getInstance().setPodcasts(podcasts);
            initList();
        }
    }

    @Override
    public void onErrorParsingReceivingResponse(int error) {
        // error is a string resource id. No dialog is shown once the activity is finishing, since
        // its window may already be gone.
        if (!context.isFinishing())
            GuiUtil.showErrorDialog(context, getString(error)).show();
    }
}
