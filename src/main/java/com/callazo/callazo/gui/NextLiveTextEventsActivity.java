/*
 * Shows the upcoming live-text events passed under "nextLiveTextEvents", with an action bar that
 * has up navigation and a subscribe item. The subscribe item starts an in-app purchase for
 * non-premium users and is hidden once premium is known. A successful purchase result marks the
 * app premium in the application state and hides the item. An analytics session is opened in
 * onStart and closed in onStop.
 */
package com.callazo.callazo.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.custom.NextEventsListAdapter;
import com.callazo.callazo.model.Event;
import com.callazo.callazo.util.IabHelper;
import com.callazo.callazo.util.InApp;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NextLiveTextEventsActivity extends ActionBarActivity {

    private ActionBarActivity context;
    private ActionBar actionBar;
    private InApp inapp;
    private IabHelper mHelper;
    private Menu menu;
    private boolean isPremium;
    private Bundle bundle;
    private ArrayList<Event> events;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Saved state wins over the intent extras; onSaveInstanceState writes only the event list,
        // so on recreation getBoolean finds no "isPremium" and returns false.
        bundle = savedInstanceState;
        if (bundle == null){
            bundle = getIntent().getExtras();
        }
        events = (ArrayList<Event>) bundle.getSerializable("nextLiveTextEvents");
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.yellow_marcador));

        isPremium  = bundle.getBoolean("isPremium");
        MarcadorInt appState = ((MarcadorInt)context.getApplicationContext());
        // The purchase helper exists only while the application is not premium; the subscribe
        // handler checks it for null.
        if (!appState.isPremium()){
            inapp = new InApp(context);
            inapp.definingInAppBuying();
            mHelper = inapp.getIabHelper();
        }
        setContentView(R.layout.next_live_text_events_activity);
        ListView eventsLV = (ListView)findViewById(R.id.next_live_text_events_activity_list_lv);
        // With no list in the bundle the ListView is left without an adapter.
        if (events != null){
            eventsLV.setAdapter(new NextEventsListAdapter(context, R.layout.next_event_row, events));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 is handled here; all others go to the default handling.
        if (requestCode == 1001) {
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");

            // A parse failure of the purchase data is only logged; the user is still marked
            // premium below.
            if (resultCode == RESULT_OK) {
                // the user choose to purchase the premium package
                try {
                    new JSONObject(purchaseData).getString("productId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // the user changed to PREMIUM package
                isPremium = true;
                // The menu is only there if onCreateOptionsMenu has run; the invalidate rebuilds
                // it with the new state.
                if (menu != null){
                    MenuItem subscribe = menu.findItem(R.id.tabs_activity_menu_subscribe);
                    subscribe.setVisible(false);
                    context.supportInvalidateOptionsMenu();
                }
                MarcadorInt appState = (MarcadorInt)context.getApplicationContext();
                appState.setPremium(true);
                // Stored so a later reader of this bundle sees the purchase.
                bundle.putBoolean("isPremium", isPremium);
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop so each visible period is one session.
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
        outState.putSerializable("nextLiveTextEvents", events);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        MarcadorInt appState = ((MarcadorInt)context.getApplicationContext());
        // Re-read from application state so a purchase made elsewhere hides the item.
        isPremium = appState.isPremium();
        getMenuInflater().inflate(R.menu.tabs_activity, menu);
        // Hidden when either the application state or the purchase helper reports premium.
        if (isPremium || inapp.isPremiun()){
            MenuItem subscribe = menu.findItem(R.id.tabs_activity_menu_subscribe);
            subscribe.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            // The up button behaves like back.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.tabs_activity_menu_subscribe:
                // Starts the purchase only when a helper exists and the user is not yet premium;
                // otherwise the tap is consumed with no effect.
                if (inapp != null){
                    if (!isPremium){
                        inapp.startSubscribe(false);
                    }
                }
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }
}
