/*
 * Connects the podcast player activity's views to its fields and click handlers. bind looks up
 * each required view in the source by id and casts it into the matching target field. It then
 * attaches debouncing click listeners that call the target's handler methods. unbind nulls the
 * same fields so the activity stops referencing its views.
 */
package com.callazo.callazo.gui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.callazo.callazo.R;

public class NewPlayPodcastActivity$$ViewBinder<T extends NewPlayPodcastActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The description strings name the field or method that needed the view, so a missing id
   * produces an error that points at it.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listen_podcast_activity_play_pause_ib, "field 'playPause' and method 'playPauseMediaPlayer'");
    target.playPause = finder.castView(view, R.id.listen_podcast_activity_play_pause_ib, "field 'playPause'");
    // DebouncingOnClickListener drops repeated taps that arrive before it re-enables, so one burst
    // of taps triggers the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.playPauseMediaPlayer();
      }
    });
    view = finder.findRequiredView(source, R.id.listen_podcast_activity_circular_sb, "field 'circularSeekBar'");
    target.circularSeekBar = finder.castView(view, R.id.listen_podcast_activity_circular_sb, "field 'circularSeekBar'");
    view = finder.findRequiredView(source, R.id.listen_podcast_download, "field 'download' and method 'downloadDeletePodcast'");
    target.download = finder.castView(view, R.id.listen_podcast_download, "field 'download'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.downloadDeletePodcast();
      }
    });
    view = finder.findRequiredView(source, R.id.listen_podcast_activity_title_tv, "field 'podcastTitle'");
    target.podcastTitle = finder.castView(view, R.id.listen_podcast_activity_title_tv, "field 'podcastTitle'");
    view = finder.findRequiredView(source, R.id.listen_podcast_activity_time_tv, "field 'progressTime'");
    target.progressTime = finder.castView(view, R.id.listen_podcast_activity_time_tv, "field 'progressTime'");
    // The two navigation buttons get listeners but no fields, which is why unbind has nothing to
    // clear for them.
    view = finder.findRequiredView(source, R.id.listen_podcast_activity_previous_ib, "method 'putNextPodcast'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.putNextPodcast();
      }
    });
    view = finder.findRequiredView(source, R.id.listen_podcast_activity_next_ib, "method 'putPreviousPodcast'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.putPreviousPodcast();
      }
    });
  }

  /**
   * Only the field references are cleared; the click listeners stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.playPause = null;
    target.circularSeekBar = null;
    target.download = null;
    target.podcastTitle = null;
    target.progressTime = null;
  }
}
