// Stand-in for the in-app billing helper's product details (the store's billing service is not
// rebuilt; see IabHelper).
package com.callazo.callazo.util;

public class SkuDetails {

    private final String price;
    private final String title;
    private final String description;

    SkuDetails(String price, String title, String description) {
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
