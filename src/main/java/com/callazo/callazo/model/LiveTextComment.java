package com.callazo.callazo.model;

import java.io.Serializable;

/**
 * One comment of a live-text event: an HTML message, its "yyyy-MM-dd HH:mm:ss" time and an
 * optional media URL whose media_type is "image" or "youtube".
 */
public class LiveTextComment implements Serializable {

    private static final long serialVersionUID = 2722458121398950763L;
    private String message;
    private String last_edit;
    private String media;
    private String media_type;

    public String getMessage() {
        return message;
    }

    public String getLast_edit() {
        return last_edit;
    }

    public String getMedia() {
        return media;
    }

    public String getMedia_type() {
        return media_type;
    }

}
