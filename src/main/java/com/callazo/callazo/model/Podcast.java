/*
 * Plain serializable podcast record with an id, caption, duration, creation time, tracking code
 * and media URLs. Start and end DateTime values are derived from created_at, read as epoch
 * seconds.
 */
package com.callazo.callazo.model;

import java.io.Serializable;

import org.joda.time.DateTime;

public class Podcast implements Serializable {

    private static final long serialVersionUID = 8698632033366576787L;
    private int id;
    private String caption;
    private int duration;
    /**
     * Epoch seconds, boxed. getStartDate and getEndDate unbox it, so a null value makes them throw
     * NullPointerException.
     */
    private Long created_at;
    private String media_url;
    private String tracking_code;

    /**
     * The constructor does not set this, so it stays null until setPlain_media_url is called.
     */
    private String plain_media_url;

    public Podcast(int id, String caption, int duration, Long created_at, String media_url,
                   String tracking_code) {
        super();
        this.id = id;
        this.caption = caption;
        this.duration = duration;
        this.created_at = created_at;
        this.media_url = media_url;
        this.tracking_code = tracking_code;
    }

    public String getPlain_media_url() {
        return plain_media_url;
    }

    public void setPlain_media_url(String plain_media_url) {
        this.plain_media_url = plain_media_url;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Long created_at) {
        this.created_at = created_at;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public String getTracking_code() {
        return tracking_code;
    }

    public void setTracking_code(String tracking_code) {
        this.tracking_code = tracking_code;
    }

    /**
     * Scales seconds to the milliseconds DateTime expects, for example 1000 becomes 1000000 ms.
     */
    public DateTime getStartDate() {
        return new DateTime(created_at * 1000);
    }

    /**
     * The duration is added in seconds before scaling, so created_at 1000 and duration 30 give
     * 1030000 ms.
     */
    public DateTime getEndDate() {
        return new DateTime((created_at + duration) * 1000);
    }

}
