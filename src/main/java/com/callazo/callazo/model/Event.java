package com.callazo.callazo.model;

import java.io.Serializable;

/**
 * A live-text event. status is "init" (coming), "live" or "done"; the dates are
 * "yyyy-MM-dd HH:mm:ss" text. A "#premium" mark in the title makes it premium.
 */
public class Event implements Serializable {

    private static final long serialVersionUID = -1585604437211947310L;
    private String id;
    private String title;
    private String status;
    private String author;
    private String start_date;
    private String end_date;
    private String coming_date;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public String getAuthor() {
        return author;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public String getComing_date() {
        return coming_date;
    }

}
