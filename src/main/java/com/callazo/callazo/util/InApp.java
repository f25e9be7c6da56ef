/*
 * Wraps an IabHelper to learn whether the user owns either of two subscription SKUs, to offer both
 * for sale, and to pass the result to the application state and an optional listener.
 * definingInAppBuying must run before anything else. It builds the helper from activity if that is
 * set, or from context otherwise, then creates the three callbacks and starts the first inventory
 * query. startSubscribe then queries the SKU details and shows a choice dialog. The dialog's items
 * start a purchase flow or, in movie mode, a video. On success, the inventory and purchase
 * callbacks set mIsPremium, call updateUi when it is true and report it to isPremiumListener.
 */
package com.callazo.callazo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.flurry.FlurryController;
import com.callazo.callazo.gui.NewPlayPodcastActivity;
import com.callazo.callazo.gui.TabsActivity;

import java.util.ArrayList;

public class InApp {
    private Activity context;
    private int purchageSelected = -1;
    private IabHelper mHelper;
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
    private IabHelper.QueryInventoryFinishedListener mQueryFinishedListener;
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    /**
     * Cached premium state. It starts false and only the inventory and purchase callbacks change
     * it, so isPremiun returns false until one of them has run.
     */
    private boolean mIsPremium = false;
    private IsPremiumListener isPremiumListener;

    /**
     * Set by startSubscribe. When true, the subscription dialog gets a third item that starts a
     * video instead of a purchase.
     */
    private boolean is_model_movie;

    /**
     * Each constructor sets only one of context and activity. Code that needs an Activity checks
     * activity first and falls back to context.
     */
    private AppCompatActivity activity;

    public InApp(Activity context) {
        this.context = context;
    }

    public InApp(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Defines the In App Buying and sets init method.
     */
    public void definingInAppBuying() {
        /*
         * base64EncodedPublicKey should be YOUR APPLICATION'S PUBLIC KEY (that
		 * you got from the Google Play developer console). This is not your
		 * developer public key, it's the * public key for this app.
		 */
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Uses the activity from the second constructor in preference to context, the same
        // precedence used throughout the class.
        if (activity != null) {
            mHelper = new IabHelper(activity, base64EncodedPublicKey);
        } else {
            mHelper = new IabHelper(context, base64EncodedPublicKey);
        }


        // enable debug logging (for a production application, you should set
		// this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d("ERROR IN_APP BILLING", "Problem setting up In-app Billing: " + result);
                    try {
                        mHelper.queryInventoryAsync(true, mGotInventoryListener);
                    } catch (IllegalStateException e) {
                    }
                    return;
                }
                // Hooray, IAB is fully set up. Now, let's get an inventory of
                // stuff we own.
                Log.d("SUCCESS IN_APP BILLING", "Succes In-app Billing: " + result);
                // Clears the helper's async-operation flag before the next query. The same call
                // comes before every queryInventoryAsync and launchPurchaseFlow in this class.
                mHelper.flagEndAsync();
                try {
                    mHelper.queryInventoryAsync(true, mGotInventoryListener);
                } catch (IllegalStateException ie) {
                    ie.printStackTrace();
                    Log.e("ERROR INAPP", "Error query inventory ");
                }
            }
        });

        // This field is assigned after startSetup has been called. The setup callback reads the
        // field only when it fires, so it sees this listener once setup has finished
        // asynchronously.
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
                mHelper.flagEndAsync();
                try {
                    if (result.isFailure()) {
                        // nothing to do on failure
                    } else {
                        // does the user have the premium upgrade?
                        if (inventory != null) {
                            // The user is premium if either SKU is among the owned purchases. For
                            // example, if only the monthly one is owned, premiunPurchase is null,
                            // so mIsPremium is false after this line and the check below turns it
                            // true.
                            Purchase premiunPurchase = inventory
                                    .getPurchase("suscripcion_premium");
                            Purchase monthPurchase = inventory
                                    .getPurchase("month_premium_suscripcion");
                            mIsPremium = (premiunPurchase != null) ? true
                                    : false;

                            if (!mIsPremium) {
                                if (monthPurchase == null) {
                                    mIsPremium = false;
                                } else {
                                    mIsPremium = true;
                                }
                            }
                            // update UI accordingly
                            if (mIsPremium)
                                updateUi();

                            // Unlike updateUi, the listener receives both true and false results.
                            if (isPremiumListener != null) {
                                isPremiumListener.isPremium(mIsPremium);
                            }

                            Log.d("PREMIUM USER", "User is "
                                    + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
                        } else {
                            Log.d("inventory is null", "null inventory");
                            // A successful query with a null inventory starts the same query again
                            // with this listener. This repeats for as long as the inventory comes
                            // back null.
                            try {
                                mHelper.queryInventoryAsync(true, mGotInventoryListener);
                            } catch (IllegalStateException e) {
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    Log.e("ERROR INAPP", "Error geting inventory");
                }

            }
        };

        // Callback for when the subscription details query finishes: shows the choice dialog

        mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            // Handles the SKU-details query started by startSubscribe. Nothing is shown unless the
            // details for both SKUs are present.
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
                Log.e("ENTER QUERY FINISHED", "ENTER FINISH LISTENER");
                if (inventory != null) {
                    if (inventory.getSkuDetails("suscripcion_premium") != null && inventory.getSkuDetails("month_premium_suscripcion") != null) {

                        mHelper.flagEndAsync();
                        try {
                            String premiunPrice = inventory
                                    .getSkuDetails("suscripcion_premium")
                                    .getPrice();
                            String premiunTitle = inventory
                                    .getSkuDetails("suscripcion_premium")
                                    .getTitle();

                            premiunTitle = premiunTitle.replace(
                                    "(MarcadorInt)", "");

                            String monthPrice = inventory
                                    .getSkuDetails("month_premium_suscripcion")
                                    .getPrice();
                            String monthTitle = inventory
                                    .getSkuDetails("month_premium_suscripcion")
                                    .getTitle();

                            monthTitle = monthTitle.replace("(MarcadorInt)", "");


                            String description = inventory
                                    .getSkuDetails("suscripcion_premium")
                                    .getDescription();


                            final String[] dialogList;

                            // The item order fixes the meaning of "which" in the click handler: 0
                            // is the yearly SKU, 1 the monthly SKU and 2 the video. Each label is
                            // a period plus the store's formatted price.
                            if (is_model_movie) {
                                dialogList = new String[]{"1 año - " + premiunPrice, "1 mes - " + monthPrice, "Ver Vídeo"};
                            } else {
                                dialogList = new String[]{"1 año - " + premiunPrice, "1 mes - " + monthPrice};
                            }

                            // Picks the Activity that hosts the dialog, following the constructor
                            // that was used.
                            Activity tcontxt;
                            if (activity != null)
                                tcontxt = activity;
                            else
                                tcontxt = context;

                            // If the host Activity is finishing, no dialog is built and the
                            // queried prices are only logged.
                            if (!tcontxt.isFinishing()) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(
                                        tcontxt);

                                dialog.setTitle(R.string.suscrition_premium_title);

                                dialog.setItems(dialogList,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // Premium
                                                if (which == 0) {

                                                    // Both SKUs use request code 1001. The purchase
                                                    // listener tells them apart by the purchased SKU,
                                                    // not by the code.
                                                    mHelper.flagEndAsync();
                                                    if (activity != null)
                                                        mHelper.launchPurchaseFlow(activity, "suscripcion_premium",
                                                                1001, mPurchaseFinishedListener);
                                                    else
                                                        mHelper.launchPurchaseFlow(context, "suscripcion_premium",
                                                                1001, mPurchaseFinishedListener);

                                                }

                                                //Month Premium
                                                else if (which == 1) {

                                                    mHelper.flagEndAsync();
                                                    if (activity != null)
                                                        mHelper.launchPurchaseFlow(activity, "month_premium_suscripcion",
                                                                1001, mPurchaseFinishedListener);
                                                    else
                                                        mHelper.launchPurchaseFlow(context, "month_premium_suscripcion",
                                                                1001, mPurchaseFinishedListener);

                                                } else if (which == 2) {
                                                    // The video item acts only when activity is one of
                                                    // these two types. After construction with a plain
                                                    // Activity, tapping it does nothing.
                                                    if (activity instanceof TabsActivity) {
                                                        TabsActivity tabsActivity = (TabsActivity) activity;
                                                        tabsActivity.startMovieColony();
                                                    } else if (activity instanceof NewPlayPodcastActivity) {
                                                        NewPlayPodcastActivity newPlayPodcastActivity = (NewPlayPodcastActivity) activity;
                                                        newPlayPodcastActivity.startMovieColony();
                                                    }
                                                }

                                            }
                                        });
                                // On the podcast screen, cancelling the dialog also leaves that
                                // screen through onBackPressed.
                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (activity instanceof NewPlayPodcastActivity) {
                                            NewPlayPodcastActivity podcastActivity = (NewPlayPodcastActivity) activity;
                                            podcastActivity.onBackPressed();
                                        }
                                    }
                                });
                                dialog.show();

                            }
                            Log.d("SUCCESFUL GETIN IN APP", " succescful in app price:" + premiunPrice);
                        } catch (IllegalStateException e) {
                            Log.e("ERROR INAPP", "Error query inventory");
                        }

                    }
                }
            }
        };

        // Receives the result of either purchase flow started from the dialog.
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

            // Callback for when a purchase is finished

            public void onIabPurchaseFinished(IabResult result,
                                              Purchase purchase) {
                mHelper.flagEndAsync();

                try {
                    // A failed purchase re-reads the inventory instead of changing state. The
                    // listener then hears from mGotInventoryListener.
                    if (result.isFailure()) {
                        Log.d("ERROR PURCHASING", "Error purchasing: " + result);
                        try {
                            mHelper.queryInventoryAsync(true, mGotInventoryListener);
                        } catch (IllegalStateException e) {
                        }
                        return;
                    }

                    //PREMIUM
                    if (purchase.getSku().equals("suscripcion_premium")) {

                        mIsPremium = true;
                        updateUi();
                    }
                    //MONTH PREMIUM
                    else if (purchase.getSku().equals("month_premium_suscripcion")) {
                        mIsPremium = true;
                        updateUi();

                    } else {
                        // Any other SKU sets the state to non-premium without calling updateUi,
                        // but the listener still receives the value below.
                        mIsPremium = false;
                    }

                    if (isPremiumListener != null) {
                        isPremiumListener.isPremium(mIsPremium);
                    }

                } catch (IllegalStateException e) {
                    Log.e("ERROR INAPP", "Error finished");
                }
            }
        };

        // The first inventory query runs right after the callbacks are built, so that mIsPremium
        // reflects any purchase the user already owns.
        mHelper.flagEndAsync();
        try {
            mHelper.queryInventoryAsync(true, mGotInventoryListener);
        } catch (IllegalStateException e) {
            Log.e("ERROR INAPP", "Error query inventory");
        }
    }

    /**
     * Updates UI to reflect model
     */
    protected void updateUi() {
        // Casts the application context to MarcadorInt, so the app's Application class must be
        // that type. Only the activity branch refreshes the options menu.
        if (activity != null) {
            MarcadorInt appState = ((MarcadorInt) activity.getApplicationContext());
            appState.setPremium(mIsPremium);
            activity.supportInvalidateOptionsMenu();
        } else if (context != null) {
            MarcadorInt appState = ((MarcadorInt) context.getApplicationContext());
            appState.setPremium(mIsPremium);
        }
    }

    /**
     * Starts subscribe to premium / month premium
     */
    public void startSubscribe(boolean is_model_movie) {
        // Must be set before the query below, because the dialog reads it when the details arrive.
        this.is_model_movie = is_model_movie;

        ArrayList<String> additionalSkuList = new ArrayList<>();
        additionalSkuList.add("suscripcion_premium");
        additionalSkuList.add("month_premium_suscripcion");
        // Records the premium tap on a background thread, independently of the query that follows.
        new PremiumTask().execute();
        mHelper.flagEndAsync();
        mHelper.mDisposed = false;
        try {
            // Passes both SKU ids so that mQueryFinishedListener can read their prices from the
            // returned inventory.
            mHelper.queryInventoryAsync(true, additionalSkuList,
                    mQueryFinishedListener);
        } catch (IllegalStateException e) {
            Log.e("ERROR INAPP", "Error query inventory");
        }
    }

    /**
     * Returns the cached value without querying. It is false until a callback reports premium.
     */
    public boolean isPremiun() {
        return mIsPremium;
    }

    /**
     * Returns the helper built by definingInAppBuying, or null before that method has run.
     */
    public IabHelper getIabHelper() {
        return mHelper;
    }

    public void setIsPremiumListener(IsPremiumListener isPremiumListener) {
        this.isPremiumListener = isPremiumListener;
    }

    /**
     * Callback that receives the premium state after each successful inventory or purchase result.
     */
    public interface IsPremiumListener {
        public void isPremium(boolean isPremium);
    }

    /**
     * Runs only the analytics call for a premium tap, off the main thread.
     */
    class PremiumTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            FlurryController.onClickPremium();
            return null;
        }
    }

}
