/*
 * Lists the podcasts saved on the device and plays the tapped one. loadSavedPodcasts reads the
 * list from the "settings" preferences. It wraps the list in a ListPodcastAdapter with a podcast
 * row layout and a date row layout, and registers this activity as the adapter's selection
 * listener. onSelectPodcast starts the player for a result; on RESULT_OK the list is read again,
 * so changes made in the player show here.
 */
package com.callazo.callazo.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.custom.ListPodcastAdapter;
import com.callazo.callazo.custom.OnPodcastSelectedListener;
import com.callazo.callazo.model.ListPodcastModel;

import java.util.ArrayList;

/**
 * The podcasts saved on the device (premium), grouped by day; a tap plays the saved file.
 */
public class SavedPodcastsActivity extends ActionBarActivity implements OnPodcastSelectedListener {

    /**
     * Request code for the player, matched in onActivityResult to tell its result apart from
     * others.
     */
    private static final int PLAY_SAVED_PODCAST = 2001;

    private ActionBarActivity context;
    private ListView podcastsLV;
    private ListPodcastAdapter podcastAdapter;
    private ArrayList<ListPodcastModel> savedPodcasts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.btn_sidebar);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.yellow_marcador));

        setContentView(R.layout.saved_podcasts_activity);
        podcastsLV = (ListView) findViewById(R.id.saved_podcasts_activity_list_lv);
        // With an empty list, the empty-state text is shown instead of rows.
        podcastsLV.setEmptyView(findViewById(R.id.saved_podcasts_activity_empty_tv));
        podcastsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = podcastAdapter.getItem(position);
                // Only ListPodcastModel items start playback; any other item type the adapter
                // returns is ignored.
                if (item instanceof ListPodcastModel) {
                    onSelectPodcast((ListPodcastModel) item);
                }
            }
        });

        loadSavedPodcasts();
    }

    private void loadSavedPodcasts() {
        savedPodcasts = readSharedPreferences();
        // A missing preference gives null, and an empty list keeps the adapter and the empty view
        // working.
        if (savedPodcasts == null) {
            savedPodcasts = new ArrayList<ListPodcastModel>();
        }
        // A new adapter is built on every load, so a reload after the player fully replaces the
        // rows.
        podcastAdapter = new ListPodcastAdapter(context, savedPodcasts,
                R.layout.saved_podcast_row, R.layout.saved_podcast_date_row);
        // Selections the adapter reports itself also reach onSelectPodcast.
        podcastAdapter.setOnPodcastSelectedListener(this);
        podcastsLV.setAdapter(podcastAdapter);
    }

    /**
     * The saved list as NewPlayPodcastActivity stores it: Gson JSON under "LIST" in "settings".
     */
    private ArrayList<ListPodcastModel> readSharedPreferences() {
        ArrayList<ListPodcastModel> mispodcast = null;
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // This is null when nothing was ever saved; Gson's fromJson returns null for a null
        // string, so the method then returns null.
        String list = preferences.getString("LIST", null);
        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();
        ListPodcastModel[] el = gson.fromJson(list, ListPodcastModel[].class);
        if (el != null) {
            mispodcast = new ArrayList<>();
            for (int i = 0; i < el.length; i++) {
                mispodcast.add(el[i]);
            }
        }
        return mispodcast;
    }

    @Override
    public void onSelectPodcast(ListPodcastModel podcast) {
        Bundle bundle = new Bundle();
        // The podcast's id, which ListPodcastModel also uses as the saved file's name.
        bundle.putString("send my podcast", podcast.getId());
        // The whole saved list is sent along with the position inside it.
        bundle.putSerializable("savedpodcasts", savedPodcasts);
        bundle.putBoolean("isPremium", MarcadorInt.getInstance().isPremium());
        // indexOf compares with equals, which ListPodcastModel doesn't override, so it matches the
        // same instance only; it gives -1 if that instance isn't in savedPodcasts.
        bundle.putInt("podcastPosition", savedPodcasts.indexOf(podcast));

        Intent intent = new Intent(context, NewPlayPodcastActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, PLAY_SAVED_PODCAST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLAY_SAVED_PODCAST) {
            // The player sets RESULT_OK when it deleted a saved podcast.
            if (resultCode == RESULT_OK) {
                loadSavedPodcasts();
            }
        } else {
            // Other request codes go to the superclass, which also delivers results to fragments.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
