// Stand-in for the in-app billing helper's purchase (the store's billing service is not
// rebuilt; see IabHelper).
package com.callazo.callazo.util;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
