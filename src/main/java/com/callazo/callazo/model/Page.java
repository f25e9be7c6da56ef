package com.callazo.callazo.model;

/**
 * Answer for a site page: the page itself comes under the "page" key.
 */
public class Page {

    private Post page;

    public Post getPage() {
        return page;
    }

}
