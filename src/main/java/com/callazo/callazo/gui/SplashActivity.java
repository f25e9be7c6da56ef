/*
 * Startup screen that loads data off the main thread before the rest of the app opens.
 * SplashRequest fetches the categories and then the trending posts. On success, onPostExecute
 * calls openTabs, which puts both into the intent for TabsActivity. Any exception cancels the
 * task; onCancelled then hides the progress views and shows a connection error instead.
 */
package com.callazo.callazo.gui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.model.Category;
import com.callazo.callazo.model.CategoryPosts;
import com.callazo.callazo.ws.WSController;

import java.util.ArrayList;

/**
 * Launcher: loads the categories and the trending posts, then opens TabsActivity with them.
 */
public class SplashActivity extends ActionBarActivity {

    private ActionBarActivity context;
    private ArrayList<Category> categories;
    private CategoryPosts trendingPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.splash_activity);

        // The task is started on every onCreate, so a recreated activity sends a new request.
        new SplashRequest().execute();
    }

    private void openTabs() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("categories", categories);
        bundle.putSerializable("trending post category", trendingPost);
        bundle.putInt("position fragment", 0);
        bundle.putInt("pagerPosition", 0);
        bundle.putBoolean("isPremium", ((MarcadorInt) getApplicationContext()).isPremium());

        Intent intent = new Intent(context, TabsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        // Finishing here makes Back from the tabs leave the app instead of returning to the
        // splash.
        finish();
    }

    public class SplashRequest extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                categories = WSController.getCategories(context);
                trendingPost = WSController.getTrending(context);
            } catch (Exception e) {
                e.printStackTrace();
                // Cancelling from inside doInBackground makes AsyncTask call onCancelled instead
                // of onPostExecute, so openTabs never runs after a failed load.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            findViewById(R.id.splash_activity_progress).setVisibility(View.GONE);
            findViewById(R.id.splash_activity_loading_tv).setVisibility(View.GONE);
            // Skipped while finishing, since a dialog can't attach to a closing window.
            if (!context.isFinishing())
                GuiUtil.showErrorDialog(context, getString(R.string.conection_error)).show();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            openTabs();
        }
    }
}
