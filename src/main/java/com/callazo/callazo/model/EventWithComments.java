/*
 * A serializable holder that pairs one Event with the LiveTextComment list attached to it. The
 * constructor and setters store the given references as they are, so the caller and this object
 * share the same list instance.
 */
package com.callazo.callazo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class EventWithComments implements Serializable {
    private static final long serialVersionUID = 7534361570322057562L;
    private Event event;
    private ArrayList<LiveTextComment> comments;

    public EventWithComments(Event event, ArrayList<LiveTextComment> comments) {
        this.event = event;
        this.comments = comments;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public ArrayList<LiveTextComment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<LiveTextComment> comments) {
        this.comments = comments;
    }

}
