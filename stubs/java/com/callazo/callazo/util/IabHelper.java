// Stand-in for the in-app billing helper (the store's billing service is not rebuilt). Like the
// asynchronous helper it answers its listeners later on the main thread, and not once disposed.
// The store lists the yearly and the monthly subscription and the user owns nothing (unpaid);
// only test code in this package can mark SKUs as owned, through ownedSkus: the inventory then
// reports them as purchases and buying one of them succeeds.
package com.callazo.callazo.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    private static final String TAG = "IabHelper";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    static final Set<String> ownedSkus = new HashSet<String>();

    public boolean mDisposed = false;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;

    /**
     * The public key is ignored, so no purchase signature is ever checked, whereas the billing
     * helper verifies each purchase with this key.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Unlike the billing helper, no call here checks that setup is done or that the helper is not
     * disposed, so none throws; after dispose() the listener is simply never called.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("setup for " + context.getPackageName());
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * moreSkus is ignored: only the two fixed SKUs below ever get details.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        answer(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                for (String sku : ownedSkus) {
                    inventory.addPurchase(new Purchase(sku));
                }
                if (querySkuDetails) {
                    inventory.addSkuDetails("suscripcion_premium", new SkuDetails("29,99 \u20ac",
                            "Suscripci\u00f3n anual (MarcadorInt)",
                            "Sin publicidad, con podcasts y directos premium y descargas durante un a\u00f1o"));
                    inventory.addSkuDetails("month_premium_suscripcion", new SkuDetails("2,99 \u20ac",
                            "Suscripci\u00f3n mensual (MarcadorInt)",
                            "Sin publicidad, con podcasts y directos premium y descargas durante un mes"));
                }
                logDebug("inventory: owned " + ownedSkus);
                listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void flagEndAsync() {
        // The stand-in runs no exclusive operation, so there is nothing to end.
    }

    /**
     * No purchase screen is opened and requestCode is unused; the listener is called directly,
     * where the billing helper answers only after the purchase activity returns.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) {
        logDebug("purchase of " + sku + " from " + activity.getClass().getSimpleName());
        answer(new Runnable() {
            @Override
            public void run() {
                if (ownedSkus.contains(sku)) {
                    listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), new Purchase(sku));
                } else {
                    listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "User canceled"), null);
                }
            }
        });
    }

    public void dispose() {
        mDisposed = true;
    }

    private void answer(final Runnable answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    answer.run();
                }
            }
        });
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
