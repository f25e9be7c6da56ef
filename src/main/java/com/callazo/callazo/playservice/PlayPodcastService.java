/*
 * Android bound service that plays one podcast, either streamed as a series of chunk audio files
 * fetched through ParseRequest or from a locally saved file. Clients drive it through MusicBinder:
 * set an id, start, toggle, replace, seek and poll progress. For remote podcasts, playPodcast
 * requests chunks, the answer arrives in onParsedResponse, and startMediaPlayer builds one
 * MediaPlayer per chunk, linked by completion listeners. The field mediaPlayer is meant to point
 * at the player that is sounding, chunckPosition indexes it within both chunk lists, and the
 * playing and ended flags decide what playPause and playPodcast do next.
 */
package com.callazo.callazo.playservice;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callazo.callazo.R;
import com.callazo.callazo.model.ListPodcastModel;
import com.callazo.callazo.model.ParseChunks;
import com.callazo.callazo.model.ParsePodcast;
import com.callazo.callazo.util.OpFile;
import com.callazo.callazo.ws.ParseRequest;
import com.callazo.callazo.ws.ParsedResponseListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PlayPodcastService extends Service implements ParsedResponseListener {

    /**
     * Reassigned to a chunk player whenever playback advances or seeks, so every control method
     * acts on whichever player is current.
     */
    private MediaPlayer mediaPlayer;
    /**
     * One player per chunk, in the same order as chuncks, so one index serves both lists.
     */
    private ArrayList<MediaPlayer> mediaPlayers;

    private int chunckPosition = 0;
    private ArrayList<ParsePodcast> podcasts;
    private ArrayList<ParseChunks> chuncks;


    private ParseRequest parseRequest;

    /**
     * Only ever incremented, so the 40 waits are counted across all calls for the life of the
     * service.
     */
    private int counterPlay = 0;

    private String idPodcast = "";
    private boolean isSavedPodcast = false;

    /**
     * Set at the start of playPodcast, before any asynchronous fetch, so repeated calls while
     * chunks load do nothing. It is cleared on error, on completion and on pause.
     */
    private boolean playing = false;
    private ListPodcastModel savedPodcast;

    /**
     * Set when the last chunk or the saved file finishes; playPause then restarts playback instead
     * of resuming.
     */
    private boolean ended;

    private final IBinder musicBind = new MusicBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("PODCAST SERVICE", "oncreate");
        mediaPlayer = new MediaPlayer();
        parseRequest = new ParseRequest(this);

        Intent notificationIntent = new Intent(this, PlayPodcastService.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // The foreground notification (id 584) makes the system treat the service as user-visible
        // while audio plays.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Podcast MarcadorInt");


        if (mBuilder != null)
            startForeground(584, mBuilder.build());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This only records the id and mode; nothing plays until a client calls playPodcast
        // through the binder.
        idPodcast = intent.getStringExtra("podcastid");
        isSavedPodcast = intent.getBooleanExtra("issavedpodcast", false);
        Log.d("PODCAST SERVICE", "onstart podcastid: " + idPodcast);


        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        this.mediaPlayer.stop();
        this.mediaPlayer.release();
        return super.stopService(name);
    }

    /**
     * Runs once per start, and again after a failed one. Remote podcasts fetch their chunks and
     * begin in onReceivedChunks, while saved ones open the local file directly. Without an id it
     * blocks the calling thread for up to about 20 s (40 x 500 ms).
     */
    public void playPodcast() {
        Log.e("playPodcast", "podcast saved" + String.valueOf(isSavedPodcast));
        if (idPodcast != null && !idPodcast.equals("")) {
            if (!playing) {

                playing = true;

                if (!isSavedPodcast) {
                    if (parseRequest != null)
                        parseRequest.getChunks(idPodcast);
                } else {
                    // Looks up the entry with this id in the saved list held in SharedPreferences.
                    savedPodcast = getSavedPodcasts();
                    startMediaPlayer();
                }
            }
        } else {
            // no podcast id yet: wait and retry, at most 40 times
            try {
                Log.d("PlayPodcastSevice", "sleepeing");
                Thread.sleep(500);
                counterPlay += 1;
                // Recursive: each retry nests a further call that sleeps another 500 ms.
                if (counterPlay < 40 )
                    playPodcast();

            } catch (InterruptedException ex) {
                Log.e("Exception sleeping", " exception:" + ex.toString()
                        + "\n");
            }
        }

    }

    private void startMediaPlayer() {
        // Clears ended, frees the previous chunk players and resets the current player so that it
        // can accept a new data source.
        this.ended = false;
        releaseChunkPlayers();
        mediaPlayer.reset();
        Log.e("startMediaPlayer", "podcast saved" + String.valueOf(isSavedPodcast));
        try {
            mediaPlayer.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            if (!isSavedPodcast) {
                try {
                    initMediaPlayers();
                } catch (IOException e) {
                    // Clearing playing lets a later playPodcast call try again.
                    playing = false;
                    e.printStackTrace();
                }
            } else {
                initMediaPlayerForSavedPodcast();
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    private void initMediaPlayerForSavedPodcast() {
        try {

            FileInputStream podcastFile = OpFile.getFilePodcst(this, idPodcast);
            // The player holds its own reference to the descriptor once setDataSource returns, so
            // the stream can be closed right away.
            mediaPlayer.setDataSource(podcastFile.getFD());
            podcastFile.close();
            mediaPlayer
                    .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                            // Sends the same broadcast action as the chunked path, so listeners
                            // learn that playback began whatever the source.
                            Intent RTReturn = new Intent(
                                    "com.callazo.callazo.RECEIVED_CHUNKS");
                            sendBroadcast(RTReturn);
                        }

                    });
            mediaPlayer.prepareAsync();
            endMediaplayer(mediaPlayer);
        } catch (IOException ex) {
            ex.toString();
            ex.printStackTrace();
        }
    }

    private void initMediaPlayers() throws IOException {

        // With a null or empty chunk list, no players are built and no sound starts.
        if (chuncks != null && chuncks.size() > 0) {
            chunckPosition = 0;
            mediaPlayers = new ArrayList<>();
            int i = 0;
            for (ParseChunks chunck : chuncks) {
                // All chunk players are prepared at once, so each next chunk is ready when the
                // previous one finishes.
                final MediaPlayer mpt = new MediaPlayer();
                mpt.setWakeMode(getApplicationContext(),
                        PowerManager.PARTIAL_WAKE_LOCK);
                mpt.setAudioStreamType(AudioManager.STREAM_MUSIC);
                Log.d("PODCAST SERVICE", "setdata to mediaplayer");
                mpt.setDataSource(chunck.getAudioFile().getUrl());

                // when a chunk finishes, continue with the next one
                mpt.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mpC) {
                        chunckPosition += 1;
                        if (mediaPlayers.size() > chunckPosition) {
                            mediaPlayer = mediaPlayers.get(chunckPosition);
                            mediaPlayer.start();
                        }

                    }
                });

                // Only the first chunk starts itself once prepared; later chunks wait to be
                // started by the completion of the one before.
                if (i == 0) {

                    mpt.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            Log.d("PODCAST SERVICE", "mediaplayer prepared");
                            Intent RTReturn = new Intent(
                                    "com.callazo.callazo.RECEIVED_CHUNKS");
                            sendBroadcast(RTReturn);
                            mp.start();
                        }

                    });

                }
                mpt.prepareAsync();

                // A single chunk is both first and last, so it gets the start handler and also the
                // end handler.
                if (i == chuncks.size() - 1) {
                    endMediaplayer(mpt);
                }

                mediaPlayers.add(mpt);

                i++;
            }

            // Frees the player created in onCreate and makes chunk 0 the current player.
            mediaPlayer.release();
            mediaPlayer = mediaPlayers
                    .get(0);
        }

    }

    /**
     * On completion, this sets ended and clears playing, then calls playPause. That call takes the
     * ended branch, stops the player and calls playPodcast, so playback starts again from the
     * beginning; remote podcasts fetch their chunks again.
     */
    private void endMediaplayer(MediaPlayer mediaP) {

        MediaPlayer.OnCompletionListener onComplectionLitener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ended = true;
                playing = false;
                playPause();
            }

        };
        mediaP.setOnCompletionListener(onComplectionLitener);
    }

    /**
     * Releases every chunk player except the current one, which its caller stops or reuses.
     */
    private void releaseChunkPlayers() {
        if (mediaPlayers != null)
            for (MediaPlayer chunkPlayer : mediaPlayers)
                if (chunkPlayer != mediaPlayer) chunkPlayer.release();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onParsedResponse(int responseCode, Object parsedResponse) {

        // Code 55 carries a podcast list, and code 56 carries the chunks for idPodcast.
        switch (responseCode) {
            case 55:
                onReceivedPodcast(parsedResponse);
                break;
            case 56:
                onReceivedChunks(parsedResponse);
                break;

            default:
                break;
        }
    }

    private void onReceivedChunks(Object parsedResponse) {

        chuncks = (ArrayList<ParseChunks>) parsedResponse;
        startMediaPlayer();
    }

    private void onReceivedPodcast(Object parsedResponse) {
        // After storing the podcasts, this requests the chunks, which then arrive as code 56.
        podcasts = (ArrayList<ParsePodcast>) parsedResponse;
        parseRequest.getChunks(idPodcast);
    }

    @Override
    public void onErrorParsingReceivingResponse(int responseCode) {
        // Resets the guard so a later playPodcast call can send the request again.
        playing = false;

    }

    public void setPodcasts(ArrayList<ParsePodcast> positiveFollowingList) {
        podcasts = positiveFollowingList;

    }

    public void setIdPodcast(String podcastid) {
        idPodcast = podcastid;

    }

    @Override
    public void onDestroy() {
        mediaPlayer.stop();
        mediaPlayer.release();
        releaseChunkPlayers();
        super.onDestroy();
    }

    /**
     * The percentage is the full durations of finished chunks, plus the current chunk's position
     * in whole seconds, over the total duration. For example, chunks of 60, 60 and 60 with
     * position 1 at 30000 ms give (60 + 30) * 100 / 180 = 50; integer division truncates.
     */
    public int getChunksProgress() {

        int totalDuration = 0;
        int currentProgres = 0;
        int i = 0;
        if (chuncks != null)
            for (ParseChunks chunk : chuncks) {
                if (i < chunckPosition) {
                    currentProgres += chunk.getDuration();
                } else if (i == chunckPosition) {
                    currentProgres += mediaPlayers.get(chunckPosition).getCurrentPosition() / 1000;
                }

                totalDuration += chunk.getDuration();
                i++;

            }
        else
            return 0;

        return totalDuration > 0 ? (currentProgres * 100 / totalDuration) : 0;

    }

    /**
     * For a saved file, the current position in ms * 100 / duration in ms; 0 while the duration is
     * unknown or zero.
     */
    private int getPodcastProgress() {
        int progress;
        if (isSavedPodcast) {
            mediaPlayer.getCurrentPosition();
            progress = mediaPlayer.getDuration() > 0 ? mediaPlayer.getCurrentPosition() * 100
                    / mediaPlayer.getDuration() : 0;
        } else
            progress = getChunksProgress();
        return progress;
    }

    /**
     * position is in milliseconds; the chunked path works in whole seconds.
     */
    private void movePodcastToPosition(int position) {
        if (isSavedPodcast) {
            mediaPlayer.seekTo(position);
        } else {
            selectChunckPosition(position / 1000);
        }
    }

    /**
     * Walks the chunks, adding up their durations until the target falls inside one. For example,
     * with chunks of 60 and 60 and a position of 70, 70 > 60 moves on to chunk 1, which is then
     * seeked to (70 - 60) * 1000 = 10000 ms. A position past the total changes nothing.
     */
    private void selectChunckPosition(float position) {
        int durationPassed = 0;
        int i = 0;
        for (ParseChunks chunk : chuncks) {

            // Strict comparison: a position of exactly 60 stays in chunk 0 at 60000 ms.
            if (position > durationPassed + chunk.getDuration()) {
                durationPassed += chunk.getDuration();
                i++;
            } else {

                MediaPlayer mpt = mediaPlayers.get(i);
                // When the target is another chunk, that chunk starts, the old one is paused and
                // rewound to 0 for any later hand-off, and the target becomes current.
                if (i != chunckPosition) {
                    mpt.start();
                    mpt.seekTo(((int) (position - durationPassed)) * 1000);
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(0);
                    mediaPlayer = mpt;

                } else {
                    mediaPlayer.seekTo(((int) (position - durationPassed)) * 1000);
                }
                chunckPosition = i;
                break;
            }
        }

    }

    private void replacePodcast(String podcastId, boolean isSaved) {
        mediaPlayer.stop();

        idPodcast = podcastId;
        isSavedPodcast = isSaved;
        // Clearing playing is needed, or playPodcast would ignore the new id.
        playing = false;
        playPodcast();
    }

    /**
     * Three cases: pause while playing, restart from scratch after the end, otherwise resume the
     * current player.
     */
    private void playPause() {
        if (playing) {
            this.mediaPlayer.pause();
            playing = false;
        } else if (ended) {
            this.mediaPlayer.stop();
            playPodcast();
            ended = false;
        } else {
            this.mediaPlayer.start();
            playing = true;
        }

    }

    /**
     * Parses the JSON array stored under "LIST" in the "settings" preferences and returns the
     * first entry whose id equals idPodcast. If nothing is stored, Gson yields null and this
     * returns null, as it does when no entry matches.
     */
    public ListPodcastModel getSavedPodcasts() {

        SharedPreferences sharePref = this.getSharedPreferences("settings", MODE_PRIVATE);
        String value = sharePref.getString("LIST", null);
        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();
        ListPodcastModel[] array = gson.fromJson(value, ListPodcastModel[].class);

        if (array != null)
            for (ListPodcastModel model : array) {
                if (model.getId().equals(idPodcast)) {
                    return model;
                }
            }

        return null;

    }


    /**
     * Implements the PlayPodcastInterface stub by forwarding each call to the service. The
     * WeakReference keeps the binder from holding the service in memory.
     */
    static class MusicBinder extends PlayPodcastInterface.Stub {

        WeakReference<PlayPodcastService> mService;

        MusicBinder(PlayPodcastService service) {
            mService = new WeakReference<>(service);
        }


        @Override
        public void playPodcast() throws RemoteException {
            mService.get().playPodcast();

        }

        @Override
        public void setPodcastId(String id) throws RemoteException {
            mService.get().setIdPodcast(id);
        }

        @Override
        public void playPause() throws RemoteException {
            mService.get().playPause();
        }

        @Override
        public void replacePodcast(String podcastId, boolean isSaved) throws RemoteException {
            mService.get().replacePodcast(podcastId, isSaved);
        }

        @Override
        public void movePodcastToPosition(int position) throws RemoteException {
            mService.get().movePodcastToPosition(position);
        }

        @Override
        public int getPodcastProgres() throws RemoteException {
            return mService.get().getPodcastProgress();
        }
    }
}
