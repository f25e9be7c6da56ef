package com.callazo.callazo.model;

import java.io.Serializable;

/**
 * A reader's comment on a post. The date is the backend's text, shown as it comes.
 */
public class Comment implements Serializable {

    private static final long serialVersionUID = 5269135811187613077L;
    private String name;
    private String date;
    private String content;

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }

}
