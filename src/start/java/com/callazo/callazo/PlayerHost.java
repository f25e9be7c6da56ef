package com.callazo.callazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.callazo.callazo.model.ParseChunks;
import com.callazo.callazo.playservice.PlayPodcastService;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, as a device does it. Its decoder: media info for every chunk in Parse and
 * for any saved file (Robolectric's MediaPlayer knows no media). Its binding: Robolectric only
 * records startService and connects bindService to a binder given beforehand, so this binder
 * runs the app's real PlayPodcastService as the system would: created at the first call,
 * given each intent it was started with, destroyed once stopped. Robolectric resets the media
 * info between tests.
 */
public final class PlayerHost extends Binder {
    private final Application app = RuntimeEnvironment.getApplication();
    public final List<ParseChunks> chunks = new ParseQuery<>(ParseChunks.class).orderByAscending("position").find();
    public final List<ShadowMediaPlayer> players = new ArrayList<>();
    public PlayPodcastService service;
    private IBinder binder;

    public PlayerHost() throws ParseException {
        for (ParseChunks chunk : chunks) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chunk.getAudioFile().getUrl()),
                    new MediaInfo((int) chunk.getDuration() * 1000, 0));
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> "saved file");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("saved file"), new MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayPodcastService.class), this);
    }

    /** The podcast's chunk sources, in position order. */
    public List<DataSource> sources(String podcastId) {
        List<DataSource> sources = new ArrayList<>();
        for (ParseChunks chunk : chunks) {
            if (chunk.getPodcast().getObjectId().equals(podcastId)) {
                sources.add(DataSource.toDataSource(chunk.getAudioFile().getUrl()));
            }
        }
        return sources;
    }

    /** The last players made one after another for the podcast's chunks in position order, or none. */
    public List<ShadowMediaPlayer> playersOf(String podcastId) {
        List<DataSource> sources = sources(podcastId);
        for (int i = players.size() - sources.size(); i >= 0; i--) {
            List<ShadowMediaPlayer> run = new ArrayList<>(players.subList(i, i + sources.size()));
            if (run.stream().map(ShadowMediaPlayer::getDataSource).collect(Collectors.toList()).equals(sources)) {
                return run;
            }
        }
        return new ArrayList<>();
    }

    /** Whether the podcast's chunk at that index plays. */
    public boolean plays(String podcastId, int chunk) {
        List<ShadowMediaPlayer> run = playersOf(podcastId);
        return run.size() > chunk && run.get(chunk).getState() == State.STARTED;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.onDestroy();
            service = null;
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(PlayPodcastService.class, started).create().get();
                binder = service.onBind(started);
            }
            service.onStartCommand(started, 0, 1);
        }
        return binder.transact(code, data, reply, flags);
    }
}
