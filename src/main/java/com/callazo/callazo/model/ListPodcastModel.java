package com.callazo.callazo.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A podcast saved on the device: the Parse object id (also the file name), the title, the podcast's
 * date and its duration in seconds. The saved list is kept as Gson JSON in the preferences.
 */
public class ListPodcastModel implements Serializable {

    private static final long serialVersionUID = -4734917224377021915L;
    private String id;
    private String title;
    private Date date;
    private int duration;

    public ListPodcastModel(String id, String title, Date date, int duration) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

}
