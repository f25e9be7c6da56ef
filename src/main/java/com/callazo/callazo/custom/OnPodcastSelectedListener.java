/*
 * Callback through which a podcast choice is reported as a ListPodcastModel.
 */
package com.callazo.callazo.custom;

import com.callazo.callazo.model.ListPodcastModel;

public interface OnPodcastSelectedListener {
    public void onSelectPodcast(ListPodcastModel podcast);
}
