/*
 * Draws a ring-shaped seek bar and turns touches on the ring into a progress value from 0 to MAX,
 * reporting the start, each change and the end of a drag to one listener. onSizeChanged fits the
 * circle inside the view with room for the thumb, and onDraw paints the track, the optional
 * download arc, the progress arc and the thumb from that rectangle. activeDownload fetches a
 * podcast's chunks on a background thread and posts each one to the hosting activity on the UI
 * thread, advancing downloadProgress so the ring fills as chunks are saved. The cast in
 * activeDownload fails unless the view's context is a NewPlayPodcastActivity.
 */
package com.devadvance.circularseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.gui.NewPlayPodcastActivity;
import com.callazo.callazo.model.ParseChunks;
import com.callazo.callazo.model.ParsePodcast;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Circular seek bar of the podcast player. Progress runs from 0 to 100, clockwise from the top.
 * It also downloads a podcast's chunks for the player and shows the download on its ring.
 */
public class CircularSeekBar extends View {

    /**
     * Progress and downloadProgress both use this scale, so each arc sweeps 360 * value / MAX
     * degrees; a value of 25 gives a quarter turn.
     */
    private static final int MAX = 100;
    private static final int NORMAL_COLOR = Color.parseColor("#FFD100");
    private static final int SAVED_COLOR = Color.parseColor("#4CAF50");
    private static final int DOWNLOAD_COLOR = Color.parseColor("#2196F3");
    private static final int TRACK_COLOR = Color.parseColor("#DDDDDD");

    private int progress = 0;
    /**
     * Any value of 0 or above makes onDraw paint the download arc; both the end of a download and
     * its failure set it back to -1.
     */
    private int downloadProgress = -1;          // -1 while no download runs
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint downloadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleRect = new RectF();
    /**
     * Both are fixed in the constructor from the screen density: at density 2 the ring is 12 px
     * wide and the thumb has a 20 px radius.
     */
    private final float strokeWidth;
    private final float thumbRadius;
    /**
     * True only between an ACTION_DOWN that landed on the ring and the following up or cancel;
     * moves are ignored while it is false.
     */
    private boolean tracking = false;
    private OnCircularSeekBarChangeListener listener;

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        strokeWidth = 6 * density;
        thumbRadius = 10 * density;
        // initPaint reads strokeWidth, so these calls must come after it is set.
        initPaint(trackPaint, TRACK_COLOR);
        initPaint(downloadPaint, DOWNLOAD_COLOR);
        initPaint(progressPaint, NORMAL_COLOR);
        // The thumb keeps the default fill style, so it draws as a solid disc, unlike the stroked
        // arcs.
        thumbPaint.setColor(NORMAL_COLOR);
    }

    private void initPaint(Paint paint, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, so 130 becomes 100 and -5 becomes 0; no listener is
        // told, unlike during a drag.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /** The progress arc and thumb take the colour of a saved podcast. */
    public void setSavedPodcast() {
        setProgressColor(SAVED_COLOR);
    }

    /** The progress arc and thumb go back to the normal colour. */
    public void setChangeColorcircle() {
        setProgressColor(NORMAL_COLOR);
    }

    private void setProgressColor(int color) {
        progressPaint.setColor(color);
        thumbPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radius leaves room for the thumb and half the stroke so neither is clipped: in a 200
        // by 300 view at density 2, 100 - 20 - 6 gives 74.
        float radius = Math.min(w, h) / 2f - thumbRadius - strokeWidth / 2;
        circleRect.set(w / 2f - radius, h / 2f - radius, w / 2f + radius, h / 2f + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // circleRect is square, so half its width is the ring radius; before onSizeChanged runs it
        // is empty and the radius is 0.
        float radius = circleRect.width() / 2;
        canvas.drawCircle(circleRect.centerX(), circleRect.centerY(), radius, trackPaint);
        if (downloadProgress >= 0) {
            // A start angle of -90 puts the arc's start at the top, because Canvas angles count
            // clockwise from the positive x-axis.
            canvas.drawArc(circleRect, -90, 360f * downloadProgress / MAX, false, downloadPaint);
        }
        float sweep = 360f * progress / MAX;
        canvas.drawArc(circleRect, -90, sweep, false, progressPaint);
        // The thumb sits at the arc's end: at progress 25 the sweep is 90 and the angle is 0
        // radians, so the thumb lands at the centre's x plus the radius, on the right.
        double angle = Math.toRadians(sweep - 90);
        canvas.drawCircle(circleRect.centerX() + (float) (radius * Math.cos(angle)),
                circleRect.centerY() + (float) (radius * Math.sin(angle)), thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - circleRect.centerX();
        float dy = event.getY() - circleRect.centerY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                // A press counts only within thumbRadius plus strokeWidth of the ring line: with
                // radius 74, thumb 20 and stroke 12, distances from 42 to 106 are accepted;
                // returning false for the down means the rest of that gesture goes elsewhere.
                if (Math.abs(distance - circleRect.width() / 2) > thumbRadius + strokeWidth) {
                    return false;           // not on the ring
                }
                tracking = true;
                // Stops a parent such as a scrolling container from taking the gesture while the
                // thumb is dragged; it is released again on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                moveTo(dx, dy);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    moveTo(dx, dy);
                }
                // Returning false for moves that did not begin on the ring leaves them to other
                // views.
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                }
                // Up and cancel are consumed even when no drag is in progress.
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Progress from the angle of the touch: 0 at the top, growing clockwise. */
    private void moveTo(float dx, float dy) {
        // atan2 with (dx, -dy) measures from the top and grows clockwise because screen y grows
        // downward: a touch straight right gives 90 degrees, and one straight left gives -90,
        // which becomes 270.
        double degrees = Math.toDegrees(Math.atan2(dx, -dy));
        if (degrees < 0) {
            degrees += 360;
        }
        // Degrees are scaled to progress and rounded: 270 becomes 75, and 359 rounds up to 100.
        setProgress((int) Math.round(degrees * MAX / 360));
        if (listener != null) {
            // The listener gets the value after setProgress has clamped it, with fromUser true.
            listener.onProgressChanged(this, progress, true);
        }
    }

    /**
     * Downloads the podcast's chunks in position order and hands each one, on the UI thread, to
     * NewPlayPodcastActivity.savePodcastChunk. The ring shows the chunks done in the download
     * colour, and the saved colour when all are saved.
     */
    public void activeDownload(final String podcastObjectId) {
        final NewPlayPodcastActivity activity = (NewPlayPodcastActivity) getContext();
        // Setting 0 before the thread starts shows the empty download arc at once.
        downloadProgress = 0;
        invalidate();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs off the UI thread because findPodcast and the queries below call
                    // Parse synchronously.
                    final ParsePodcast podcast = findPodcast(podcastObjectId);
                    ParseQuery<ParseChunks> query = ParseQuery.getQuery(ParseChunks.class);
                    query.whereEqualTo("podcast", podcast);
                    // The loop index is passed to the activity as the chunk position, which relies
                    // on this ordering.
                    query.orderByAscending("position");
                    List<ParseChunks> chunks = query.find();
                    int sizeChunk = 0;
                    for (int i = 0; i < chunks.size(); i++) {
                        final byte[] data = chunks.get(i).getAudioFile().getData();
                        // The first chunk's length is kept and passed with every later chunk, so a
                        // shorter last chunk still reports the first one's size.
                        if (i == 0) {
                            sizeChunk = data.length;    // every chunk but the last has this size
                        }
                        final int position = i;
                        final int staticSize = sizeChunk;
                        // This is the integer percent of chunks done after this one: with 3 chunks
                        // it goes 33, 66, 100.
                        final int done = (i + 1) * MAX / chunks.size();
                        // Posts run in the order they are queued, so the activity receives chunks
                        // in position order; fetching the next chunk does not wait for the save.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.savePodcastChunk(podcast, data, position == 0, position, staticSize);
                                downloadProgress = done;
                                invalidate();
                            }
                        });
                    }
                    // This is posted after every chunk's runnable, so it runs only once all of
                    // them have been saved; it hides the download arc and switches to the saved
                    // colour.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadProgress = -1;
                            setSavedPodcast();
                            activity.changeButtonDownload();
                        }
                    });
                } catch (ParseException e) {
                    Log.e("CircularSeekBar", "download failed: " + e.toString());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadProgress = -1;
                            invalidate();
                        }
                    });
                }
            }
        }).start();
    }

    /** The loaded podcast with this id, or the one Parse returns for it when none is loaded. */
    private ParsePodcast findPodcast(String podcastObjectId) throws ParseException {
        // The podcasts the app already holds are searched first, so a loaded one needs no request;
        // a null list goes straight to the query.
        ArrayList<ParsePodcast> podcasts = MarcadorInt.getInstance().getPodcasts();
        if (podcasts != null) {
            for (ParsePodcast podcast : podcasts) {
                if (podcastObjectId.equals(podcast.getObjectId())) {
                    return podcast;
                }
            }
        }
        // get throws ParseException when no podcast has this id, which ends the download in the
        // catch of activeDownload.
        return ParseQuery.getQuery(ParsePodcast.class).get(podcastObjectId);
    }
}
