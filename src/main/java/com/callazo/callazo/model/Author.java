package com.callazo.callazo.model;

import java.io.Serializable;

/**
 * Author of a post or of a list of posts, as the news backend sends it ("author" object).
 */
public class Author implements Serializable {

    private static final long serialVersionUID = 3180582453017324811L;
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
