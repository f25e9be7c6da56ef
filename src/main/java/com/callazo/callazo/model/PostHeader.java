package com.callazo.callazo.model;

import java.io.Serializable;

/**
 * A post as a list shows it: id, title, text and thumbnail URL.
 */
public class PostHeader implements Serializable {

    private static final long serialVersionUID = -7922185367030985536L;
    private int id;
    private String title;
    private String content;
    private String thumbnail;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getThumbnail() {
        return thumbnail;
    }

}
