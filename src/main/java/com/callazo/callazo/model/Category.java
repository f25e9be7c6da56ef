package com.callazo.callazo.model;

import java.io.Serializable;

/**
 * Entry of the drawer's category menu. subcategory marks an entry that hangs from the one above it.
 */
public class Category implements Serializable {

    private static final long serialVersionUID = -2403657823301744216L;
    private int id;
    private String title;
    private boolean subcategory;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSubcategory() {
        return subcategory;
    }

}
