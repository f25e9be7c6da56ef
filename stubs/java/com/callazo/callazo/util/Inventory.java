// Stand-in for the in-app billing helper's inventory: the owned purchases and the product
// details, by SKU (the store's billing service is not rebuilt; see IabHelper).
package com.callazo.callazo.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    Inventory() {
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(String sku, SkuDetails details) {
        skuDetails.put(sku, details);
    }

    /** The purchase of the SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /** The store's details of the SKU, or null when the store does not list it. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
