package com.callazo.callazo.playservice;

/** What a bound client may ask of PlayPodcastService (implemented by its MusicBinder). */
interface PlayPodcastInterface {
    void playPodcast();
    void setPodcastId(String id);
    void playPause();
    void replacePodcast(String podcastId, boolean isSaved);
    void movePodcastToPosition(int position);
    int getPodcastProgres();
}
