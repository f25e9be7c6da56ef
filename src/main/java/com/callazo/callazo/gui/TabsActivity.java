/*
 * The main tabbed screen: a ViewPager of tabs plus a navigation drawer with two lists. Startup
 * data (categories, trending posts, positions) comes from saved state or the launch Intent's
 * extras and goes into one Bundle. That Bundle feeds the pager adapter and every fragment built
 * here, and listeners update it as the user moves. Drawer choices replace the content of the home
 * container inside the pager's first child, and page changes toggle the drawer lock, broadcast a
 * live-text refresh, log analytics through small AsyncTasks and set the activity result. For users
 * who are not premium, an InApp helper drives subscription; the menu and onActivityResult then
 * record premium both here and in the Application object.
 */
package com.callazo.callazo.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.custom.CustomFragmenPagerAdapter;
import com.callazo.callazo.custom.DrawerLayoutListAdapter;
import com.callazo.callazo.custom.DrawerLayoutSecondListAdapter;
import com.callazo.callazo.flurry.FlurryController;
import com.callazo.callazo.gui.util.Constants;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.gui.util.InterstitialAdColony;
import com.callazo.callazo.model.Category;
import com.callazo.callazo.model.CategoryPosts;
import com.callazo.callazo.util.IabHelper;
import com.callazo.callazo.util.InApp;
import com.callazo.callazo.ws.WSController;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TabsActivity extends ActionBarActivity implements View.OnClickListener {

    private ListView firstDrawerLv;
    private ListView secondDrawerLv;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private int fragmentShowing = 0;
    private ArrayList<Category> categories;
    private CustomFragmenPagerAdapter customFragmenPagerAdapter;
    private ViewPager mViewPager;
    private ActionBar actionBar;
    private boolean openFromSideMenu = false;
    /**
     * Given as arguments to each fragment created here. It keeps receiving the current page,
     * fragment position, URL and category title, and onSaveInstanceState copies parts of it.
     */
    private Bundle bundle;
    private int pagerPos = 0;
    private CategoryPosts trendingPost;
    private boolean isPremium;
    /**
     * Written just before each CategoryTask starts; the task reads it later, on its background
     * thread.
     */
    private String categorySelected = "";
    private ActionBarActivity activity;

    // helper to check subscription
    private IabHelper mHelper;
    private InApp inapp;
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Saved state wins over the Intent extras, so a recreated activity returns to its last
        // positions. With neither present, bundle is null and the reads below fail.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }
        categories = (ArrayList<Category>) bundle.getSerializable("categories");
        trendingPost = (CategoryPosts) bundle.getSerializable("trending post category");
        setContentView(R.layout.tabs_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tabs_activity_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_navigation_drawer_marcador);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.btn_sidebar);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.yellow_marcador ));
        // Missing keys read as 0, so a fresh launch starts on fragment 0 and page 0.
        fragmentShowing = bundle.getInt("position fragment");
        pagerPos = bundle.getInt("pagerPosition");
        Log.d("pagerPosition", "onCreate pos: " + pagerPos);
        isPremium = bundle.getBoolean("isPremium");

        // initiate subscription helper
        MarcadorInt appState = ((MarcadorInt)activity.getApplicationContext());
        // The purchase helper is created only for users who are not premium, so inapp and mHelper
        // stay null for premium users.
        if(!appState.isPremium()) {
            inapp = new InApp(activity);
            inapp.definingInAppBuying();
            mHelper = inapp.getIabHelper();
        }
        initComponents();
    }

    private void initComponents() {
        if(trendingPost!=null) {
            // Puts the trending post list into the Bundle before the adapter gets it.
            bundle.putSerializable("trending post", trendingPost.getPosts());
        }
        customFragmenPagerAdapter = new CustomFragmenPagerAdapter(getSupportFragmentManager(), bundle);
        mViewPager = (ViewPager) findViewById(R.id.tabs_activity_pager);
        mViewPager.setAdapter(customFragmenPagerAdapter);
        mViewPager.setCurrentItem(pagerPos);


        ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Every page change stores the position and sets it as the result Intent, so
                // whoever started this activity gets back the page that was showing last.
                pagerPos = position;
                bundle.putInt("pagerPosition", pagerPos);

                Intent i = new Intent();
                i.putExtras(bundle);
                setResult(RESULT_OK, i);

                // The drawer and home button work only on page 0; other pages lock the drawer
                // closed.
                if (position == 0) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }

                // Page 2 broadcasts a local "refresh livetext" Intent so a registered receiver can
                // reload.
                if(position==2){
                    LocalBroadcastManager localBM = LocalBroadcastManager.getInstance(activity);
                    Intent intent = new Intent("refresh livetext");
                    intent.putExtra("refreshLiveText", true);
                    localBM.sendBroadcast(intent);
                }

                // Flurry
                if(position==1) {
                    new PodcastTask().execute();
                } else if(position==2) {
                    new LiveTextTask().execute();
                }

                // Rebuilds the menu so onCreateOptionsMenu can show the right subscribe icon for
                // the new page.
                invalidateOptionsMenu();
            }
        };

        // Set the listener
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        // Keeps up to two pages on each side of the current one alive, so their fragments are not
        // torn down while swiping.
        mViewPager.setOffscreenPageLimit(2);

        drawerLayout = (DrawerLayout) findViewById(R.id.tabs_activity_container);
        firstDrawerLv = (ListView) findViewById(R.id.tabs_activity_drawer_first_list);
        secondDrawerLv = (ListView) findViewById(R.id.tabs_activityt_drawer_second_list);

        int rowHeigth = GuiUtil.dpToPx(activity, 48);

        if (secondDrawerLv != null) {
            if (categories != null) {
                ViewGroup.LayoutParams params = secondDrawerLv.getLayoutParams();
                if (params != null) {
                    if (categories != null) {
                        // Makes the second list exactly tall enough for every row. Example: 5
                        // categories × 48dp gives 240dp, converted to pixels.
                        params.height = categories.size() * rowHeigth;
                        secondDrawerLv.setLayoutParams(params);
                    }
                }
                secondDrawerLv.requestLayout();

            }
        }
        setDrawerList(0);
        drawerLayout.closeDrawers();
        // Opening or closing the drawer rebuilds the options menu.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_navigation_drawer_marcador, 0, 0) {
            @Override
            public void onDrawerClosed(View view) {
                ActivityCompat.invalidateOptionsMenu(activity);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                ActivityCompat.invalidateOptionsMenu(activity);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // PagerSlidingTabStrip installs its own pager listener when bound. Handing it the page
        // listener keeps the page logic running, and the strip is bound only when trending posts
        // exist.
        if(trendingPost!=null) {
            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            tabs.setViewPager(mViewPager);
            tabs.setOnPageChangeListener(mPageChangeListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The Flurry session starts in onStart and ends in onStop, so it covers only the time the
        // activity is visible.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    public void setDrawerList(int position) {

        // Item names come from a string array; the tapped index is passed to
        // putFragmenInHomeFragment.
        DrawerLayoutListAdapter adapter = new DrawerLayoutListAdapter(activity, R
                .layout.drawer_list_row, getResources().getStringArray(R.array.tabs_activity_categories_names));

        firstDrawerLv.setAdapter(adapter);
        firstDrawerLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                openFromSideMenu = true;
                putFragmenInHomeFragment(position);

                drawerLayout.closeDrawers();
            }
        });

        if (secondDrawerLv != null) {
            if (categories != null && categories.size() > 0) {
                DrawerLayoutSecondListAdapter second_adapter = new DrawerLayoutSecondListAdapter(activity, R
                        .layout.drawer_list_row, categories);
                secondDrawerLv.setAdapter(second_adapter);

            }
            secondDrawerLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    Fragment fragment;

                    // Stores category rows offset by 6. Example: the third category (index 2)
                    // saves 8, and its ID is appended to the category posts URL.
                    bundle.putInt("position fragment", position + 6);
                    openFromSideMenu = true;
                    bundle.putString("url", WSController.CATERGORY_POSTS + categories.get(position).getId());
                    bundle.putString("post category", categories.get(position).getTitle());

                    categorySelected = categories.get(position).getTitle();
                    new CategoryTask().execute();



                    fragment = new PostsFragment();
                    fragment.setArguments(bundle);
                    FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                    // If the pager has no child view yet, the transaction is committed with no
                    // operation.
                    if(mViewPager.getChildAt(0)!=null) {
                        t.replace(mViewPager.getChildAt(0).findViewById(R.id.home_fragment_fcontainer_fl).getId(), fragment);
                    }
                    t.commit();

                    drawerLayout.closeDrawers();
                }
            });
        }
        drawerLayout.closeDrawers();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon after any restored state has been applied.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }



    private void showMenu(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(show);
        actionBar.setHomeButtonEnabled(show);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onBackPressed() {

        // Back never finishes this activity. Confirming sends the user to the home screen through
        // a home Intent, and cancelling just closes the dialog.
        new AlertDialog.Builder( activity )
                .setMessage( "\u00BFQuieres cerrar la la aplicaci\u00f3n?"  )
                .setPositiveButton( "Cerrar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                         Intent startMain = new Intent(Intent.ACTION_MAIN);startMain.addCategory(Intent.CATEGORY_HOME);
                         startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                         startActivity(startMain);
                    }
                } )
                .setNegativeButton( "Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        dialog.cancel();
                    }
                } ).show();


    }

    /**
     * Positions 0 to 6 map to content screens; position 0 yields a fragment only when trending
     * posts exist, and any other value yields none, so nothing is replaced. Positions 5 and 6 also
     * put a fixed title and endpoint into the Bundle for PostsFragment.
     */
    private void putFragmenInHomeFragment(int position) {
        Fragment fragment = null;
        bundle.putInt("position fragment", position);
        switch (position) {
            case 0:
                if(trendingPost!=null) {
                    fragment = new TrendingFragment();
                    // Only the trending screen receives the side-menu flag.
                    bundle.putBoolean("open from side menu", openFromSideMenu);
                    categorySelected = "Trending";
                    new CategoryTask().execute();
                }
                break;
            case 1:
                fragment = new WhatItsMIFragment();
                categorySelected = "Que es mi";
                new CategoryTask().execute();
                break;
            case 2:
                fragment = new SupportFragment();
                categorySelected = "Soporte Técnico";
                new CategoryTask().execute();
                break;
            case 3:
                categorySelected = "Autores";
                new CategoryTask().execute();
                fragment = new AuthorsFragment();
                break;
            case 4:
                categorySelected = "Podcast";
                new CategoryTask().execute();
                fragment = new PodcastSideFragment();
                break;
            case 5:
                categorySelected = "Apuntes de radio";
                new CategoryTask().execute();
                bundle.putString("post category", "APUNTES DE RADIO");
                bundle.putString("url", WSController.RADIO_NOTES);
                fragment = new PostsFragment();
                break;
            case 6:
                categorySelected = "Futbolista anónimo";
                new CategoryTask().execute();
                bundle.putString("post category", "FUTBOLISTA AN\u00d3NIMO");
                bundle.putString("url", WSController.ANONIMOUS_FOOTBALL_PLAYER);
                fragment = new PostsFragment();
                break;
        }
        if (fragment != null) {
            fragment.setArguments(bundle);
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();

            // Replace whatever is in the fragment_container view with this fragment
            if(mViewPager!=null&&mViewPager.getChildAt(0)!=null) {
                // The target is the home container inside the pager's first child view, so
                // side-menu content shows inside the pager instead of replacing it.
                t.replace(mViewPager.getChildAt(0).findViewById(R.id.home_fragment_fcontainer_fl).getId(), fragment);
            }


            t.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the keys onCreate and the fragments read back. The trending posts go in both as
        // the category object and as its post list.
        if(bundle!=null)
            outState.putInt("position fragment", bundle.getInt("position fragment"));
        outState.putSerializable("categories",categories);
        outState.putSerializable("trending post category",trendingPost);
        if(trendingPost!=null)
            outState.putSerializable("trending post",trendingPost.getPosts());
        if(bundle!=null)
            outState.putSerializable("category posts", bundle.getSerializable("category posts"));
        if(bundle!=null)
            outState.putSerializable("ltevents", bundle.getSerializable("ltevents"));
        outState.putInt("pagerPosition",pagerPos);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        MarcadorInt appState = ((MarcadorInt)activity.getApplicationContext());
        isPremium = appState.isPremium();
        getMenuInflater().inflate(R.menu.tabs_activity, menu);
        // The Application flag is checked first; only when it is false does the code read inapp,
        // which exists only for users who are not premium.
        if(isPremium || inapp.isPremiun()) {
            isPremium = true;
            // On page 1, premium users see a saved-podcasts icon and the item is made visible; on
            // other pages only the icon changes.
            if(mViewPager.getCurrentItem()==1) {
                isPremium = true;
                MenuItem item = menu.findItem(R.id.tabs_activity_menu_subscribe);
                item.setIcon(R.drawable.mispodcasts);
                item.setVisible(true);
            }
            else {
                MenuItem item = menu.findItem(R.id.tabs_activity_menu_subscribe);
                item.setIcon(R.drawable.mi);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (!drawerToggle.onOptionsItemSelected(item)) {
            if(item.getItemId() == R.id.tabs_activity_menu_subscribe) {
                result = true;
                // Users who are not premium start a subscription. Premium users on page 1 open
                // saved podcasts, and on other pages the tap is consumed with no action.
                if(inapp!=null && !isPremium ) {
                    inapp.startSubscribe(false);
                } else if (mViewPager.getCurrentItem() == 1) {
                    Intent intent = new Intent(this, SavedPodcastsActivity.class);
                    startActivity(intent);
                }
            }
            else {
                result = super.onOptionsItemSelected(item);
            }
        }
        else {
            result = true;
        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mHelper!= null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    public boolean getPremium() {
        return isPremium;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 is handled as a purchase result and assumes data is non-null. RESULT_OK
        // grants premium whether or not the purchase JSON parses, because a parse failure is only
        // printed.
        if(requestCode==1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if(resultCode==RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    jo.getString("productId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                isPremium = true;

                // Hides the subscribe item right away and asks for a menu rebuild.
                if (menu != null) {
                    MenuItem item = menu.findItem(R.id.tabs_activity_menu_subscribe);
                    item.setVisible(false);
                    activity.supportInvalidateOptionsMenu();
                }
                MarcadorInt appState = ((MarcadorInt)activity.getApplicationContext());
                // Recording premium in the Application object lets later onCreateOptionsMenu calls
                // and other screens see it.
                appState.setPremium(true);
                bundle.putBoolean("isPremium",isPremium);

            }
        }
        else if(requestCode == Constants.COD_COLONY){
            if(resultCode==RESULT_OK){
                Log.e(TabsActivity.class.getSimpleName()," return AdColony OK!");
            }
            else {
                Log.e(TabsActivity.class.getSimpleName()," return AdColony FAIL!");
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The ad screen's result comes back under COD_COLONY and is only logged.
     */
    public void startMovieColony() {
        Intent intent = new Intent(this,InterstitialAdColony.class);
        startActivityForResult(intent, Constants.COD_COLONY);
    }

    /**
     * Sends the Flurry event off the main thread. It reads categorySelected when it runs, so the
     * value it reports is whatever was assigned last.
     */
    class CategoryTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            FlurryController.selectedCategory(categorySelected);
            return null;
        }

    }

    /**
     * Runs when page 1 is selected.
     */
    class PodcastTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            FlurryController.podcastVisited();
            return null;
        }

    }

    /**
     * Runs when page 2 is selected, next to the live-text refresh broadcast.
     */
    class LiveTextTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            FlurryController.liveTextVisited();
            return null;
        }

    }
}
