package com.callazo.callazo.model;

import java.io.Serializable;

/**
 * A category as it comes inside a post or a post list.
 */
public class PostCategory implements Serializable {

    private static final long serialVersionUID = 8094751176350367425L;
    private String title;

    public String getTitle() {
        return title;
    }

}
