/*
 * Plays one podcast at a time through a separate playback service and shows its progress on a
 * circular seek bar. onCreate restores the position and premium flag from saved state or launch
 * extras, then uses the app-wide podcast list or fetches it first. initActivity then registers the
 * chunk broadcast receiver, starts the service and binds to it once the premium gate passes. While
 * playing, a one-second Timer advances timePassed locally, so the seek bar and clock are driven
 * here rather than read from the service. Downloaded podcasts are kept as a JSON list in shared
 * preferences, next to files written through OpFile.
 */
package com.callazo.callazo.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.gui.util.Constants;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.gui.util.InterstitialAdColony;
import com.callazo.callazo.model.ListPodcastModel;
import com.callazo.callazo.model.ParsePodcast;
import com.callazo.callazo.playservice.PlayPodcastInterface;
import com.callazo.callazo.playservice.PlayPodcastService;
import com.callazo.callazo.util.IabHelper;
import com.callazo.callazo.util.InApp;
import com.callazo.callazo.util.OpFile;
import com.callazo.callazo.ws.ParseRequest;
import com.callazo.callazo.ws.ParsedResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPlayPodcastActivity extends AppCompatActivity implements ParsedResponseListener{

    /**
     * Action broadcast when audio data has arrived for the current podcast; receiving it ends the
     * loading state and starts the progress clock.
     */
    public static final String RECEIVED_CHUNKS = "com.callazo.callazo.RECEIVED_CHUNKS";
    private final String IMAGE_DOWNLOAD = "download";
    private final String IMAGE_DELETE = "delete";
    private ArrayList<ParsePodcast> podcasts;
    private boolean musicBound=false;
    private BroadcastReceiver broadcastReceiver;
    private Activity context;
    /**
     * Index into savedPodcast when that list was passed in, otherwise into podcasts.
     */
    private int podcastPosition = 0;
    private int monthSum = 0;
    private boolean isSavedPodcast = false;
    private boolean isPremium;
    /**
     * Set after a rewarded video finishes so the premium gate is skipped for the current podcast;
     * navigating to another podcast clears it.
     */
    private boolean addSeeing = false;
    private boolean playing = false;
    private String savedPodcastId = null;
    private ArrayList<ListPodcastModel> savedPodcast = null;
    /**
     * True once bindService has been requested, while musicBound only turns true when the
     * connection callback arrives; both are reset on unbind so a later bind can happen.
     */
    private boolean serviceBinded = false;
    /**
     * Elapsed playback in milliseconds, compared against the duration times 1000.
     */
    private int timePassed = 0;
    private Timer refreshProgres;
    private boolean ended = false;
    private boolean isProgressRefresing = false;
    /**
     * False until the first service connection, and kept across recreation, so a later connection
     * resumes from the service's progress instead of starting fresh.
     */
    private boolean notFirstConection = false;

    @Bind(R.id.listen_podcast_activity_play_pause_ib)
    ImageButton playPause;
    @Bind(R.id.listen_podcast_activity_circular_sb)
    CircularSeekBar circularSeekBar;
    @Bind(R.id.listen_podcast_download)
    ImageView download;
    @Bind(R.id.listen_podcast_activity_title_tv)
    TextView podcastTitle;
    @Bind(R.id.listen_podcast_activity_time_tv)
    TextView progressTime;

    private InApp inapp;
    private Dialog loadingDialog;
    private Menu menu;
    private IabHelper mHelper;

    private PlayPodcastInterface playPodcastService;

    private Intent playbackServiceIntent;
    private boolean registeredReceiver=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listen_podcast_activity);
        ButterKnife.bind(this);

        context=this;

        // Saved state takes priority over the launch extras, so a recreated activity keeps the
        // position the user navigated to.
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        if(bundle != null) {
            podcastPosition = bundle.getInt("podcastPosition");
            monthSum = bundle.getInt("month_sum");
            savedPodcast = (ArrayList<ListPodcastModel>) bundle.getSerializable("savedpodcasts");
            savedPodcastId = bundle.getString("send my podcast");
            isPremium = bundle.getBoolean("isPremium");
        }

        podcasts = MarcadorInt.getInstance().getPodcasts();

        // A premium flag from the bundle is pushed into the app singleton; otherwise the
        // singleton's value is used, so either source can unlock premium.
        if(!isPremium){
            isPremium = MarcadorInt.getInstance().isPremium();
        }else{
            MarcadorInt.getInstance().setPremium(true);

        }

        if(savedInstanceState != null){
            notFirstConection = savedInstanceState.getBoolean("notFirstConection");
            playing = savedInstanceState.getBoolean("playingPodcast");
        }

        // Without a cached list the UI waits for onParsedResponse, which calls initActivity once
        // the list arrives.
        if(podcasts != null){
            initActivity();
        }else{
            ParseRequest parseRequest= new ParseRequest(this);
            parseRequest.getParsePodcast(monthSum);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The ints are stored with putSerializable, and onCreate reads them back with getInt,
        // which returns the boxed Integer values.
        outState.putSerializable("podcastPosition", podcastPosition);
        outState.putSerializable("month_sum", monthSum);
        outState.putSerializable("send my podcast", savedPodcastId);
        outState.putSerializable("savedpodcasts", savedPodcast);
        outState.putBoolean("notFirstConection", notFirstConection);
        outState.putBoolean("playingPodcast", playing);
        outState.putBoolean("isPremium", isPremium);
    }

    /**
     * Order matters: the position must be resolved before getPodcastId is used by startService,
     * the loading dialog is created in initViewComponents before bindServiceIfPremium shows it,
     * and the receiver is registered before the service starts so the chunk broadcast can reach
     * it.
     */
    private void initActivity() {
        if(savedPodcastId != null && !savedPodcastId.isEmpty()){
            isSavedPodcast = true;
            setPodcastPositionForSavedId();
        }

        initViewComponents();

        registerBroadcast();
        startService();

        bindServiceIfPremium(addSeeing);
    }

    /**
     * Leaves podcastPosition unchanged when no saved entry has the id; for example, with saved ids
     * [a, b, c] and id b, the position becomes 1.
     */
    private void setPodcastPositionForSavedId() {
        int count = 0;
        for(ListPodcastModel listPodcastModel : savedPodcast){
            if(savedPodcastId.equals(listPodcastModel.getId())){
                podcastPosition = count;
                break;
            }
            count++;
        }
    }

    private void registerBroadcast() {
        IntentFilter ifil = new IntentFilter();
        ifil.addAction(RECEIVED_CHUNKS);
        registerReceiver(bReceiver, ifil);
        registeredReceiver = true;

    }

    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the chunk action is registered, so this check passes for every broadcast this
            // receiver gets.
            if(action.equals(RECEIVED_CHUNKS)){
                hideLoadingDialog();
            }
        }
    };

    private void initViewComponents() {
        ActionBar actionbar =  getSupportActionBar();
        actionbar.setIcon(R.drawable.btn_sidebar);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayUseLogoEnabled(true);
        actionbar.setBackgroundDrawable(getResources().getDrawable(R.color.yellow_marcador));

        loadingDialog = GuiUtil.showLoadingDialog(context);

        setIsSavedPodcast();

        getBanner();

        podcastTitle.setText(getPodcastTitle());

        if(playing){
            playPause.setImageResource(R.drawable.pausa);
        }

        circularSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            // True only while the user is dragging, so seeks are sent to the service for touch
            // changes and not for the timer's own setProgress calls.
            boolean toched = false;
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                // After playback ran to the end, any progress change restarts the clock from 1 ms
                // and resumes the service before handling the seek.
                if(ended){
                    timePassed = 1;
                    activeRefreshProgres();
                    ended = false;
                    try {
                        if(playPodcastService !=null){
                            playPodcastService.playPodcast();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    playPause.setImageResource(R.drawable.pausa);
                }
                if(toched){
                    // Progress is a percentage and duration is in seconds, so seconds × progress ×
                    // 10 gives milliseconds; for example, 300 s at 50 gives 150000 ms, the
                    // midpoint.
                    int time = (getPodcastDuraction()*progress*10);
                    try{
                        if(playPodcastService !=null){
                            playPodcastService.movePodcastToPosition(time);
                        }
                    }catch(RemoteException ex){
                        ex.printStackTrace();
                    }
                    timePassed = time;
                }
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                toched = false;
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                toched = true;
            }
        });
    }

    /**
     * If the timer is already running it keeps running and only timePassed is reset to 0, so a
     * newly loaded podcast is counted from the start without starting a second Timer.
     */
    private void hideLoadingDialog() {
        if(loadingDialog!=null && loadingDialog.isShowing() && !context.isFinishing())
            loadingDialog.dismiss();
        playPause.setImageResource(R.drawable.pausa);
        playing = true;
        if(!isProgressRefresing) {
            activeRefreshProgres();
        }else{
            timePassed = 0;
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The intent is built only once, and the same instance is later used for bindService and
     * stopService, so all three refer to the same service.
     */
    private void startService() {
        if(playbackServiceIntent ==null){
            playbackServiceIntent = new Intent(this, PlayPodcastService.class);
            playbackServiceIntent.putExtra("podcastid", getPodcastId());
            playbackServiceIntent.putExtra("issavedpodcast", isSavedPodcast);
            startService(playbackServiceIntent);
        }
    }


    @Override
    protected void onResume(){
        super.onResume();
    }

    private ServiceConnection musicConnection = new ServiceConnection(){
        public void onServiceConnected(ComponentName name, IBinder service) {
            playPodcastService = PlayPodcastInterface.Stub.asInterface(service);
            // Computed before notFirstConection may be set below, so the first connection always
            // counts as not paused by the user.
            boolean pausedByUser = notFirstConection && !playing;
            if (playPodcastService != null && notFirstConection) {
                try {
                    // Rebuilds elapsed milliseconds from the service's progress percentage; for
                    // example, 40 × 300 s × 10 = 120000 ms, that is 2:00.
                    timePassed = (int) (playPodcastService.getPodcastProgres()*getPodcastDuraction()*10);
                    Log.d("RECONECTING PODCAST", "timepassed: "+timePassed+" podcastPorgress: "+playPodcastService.getPodcastProgres() + "podcastDuration: "+getPodcastDuraction());
                    circularSeekBar.setProgress(playPodcastService.getPodcastProgres());
                    if (!isProgressRefresing) {
                        activeRefreshProgres();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }else{
                Log.e("initActivity", "SERVICE == NULL !!!!");
                notFirstConection = true;
            }
            musicBound = true;

            try {
                // Playback starts on every connection unless this is a reconnect after the user
                // had paused.
                if (!pausedByUser)
                    playPodcastService.playPodcast();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            musicBound = false;
        }
    };

    /**
     * The loading dialog is shown only before the first connection. The purchase flow runs instead
     * of binding when no ad was just watched, the user is not premium, and the current podcast is
     * premium or the position is past the list's end. For example, position 3 in a 3-item list
     * counts as premium.
     */
    private void bindServiceIfPremium(boolean fromVideoAddWatched){
        if (!notFirstConection) {
            if (loadingDialog != null && !loadingDialog.isShowing() && !context.isFinishing())
                loadingDialog.show();
        }

        if (podcasts != null) {
            if(!fromVideoAddWatched  && (podcastPosition >= podcasts.size() || podcasts.get(podcastPosition).getIsPremium()) &&!isPremium){
                initInApp();
            } else {
                if (!serviceBinded) {
                    bindService(playbackServiceIntent, musicConnection, Context.BIND_AUTO_CREATE);
                    serviceBinded = true;
                }
            }
        } else {
            Log.e("bindServiceIfPremium", "PODCASTS IS NULL!!!!");
        }
    }

    /**
     * Reuses the app-wide InApp instance when one exists and only points it at this activity;
     * otherwise it creates one and sets up billing first. The loading dialog is dismissed so the
     * purchase screen is not covered.
     */
    private void initInApp() {
        if(loadingDialog!=null && loadingDialog.isShowing() && !context.isFinishing())
            loadingDialog.dismiss();

        if(MarcadorInt.getInstance().getInApp() != null){
            inapp = MarcadorInt.getInstance().getInApp();
            inapp.setActivity((AppCompatActivity)context);
            inapp.startSubscribe(true);
        }else{
            inapp = new InApp((AppCompatActivity) context);
            inapp.definingInAppBuying();
            mHelper = inapp.getIabHelper();
            inapp.startSubscribe(true);
        }
    }

    @OnClick(R.id.listen_podcast_activity_play_pause_ib)
    void playPauseMediaPlayer(){
        try{
            if(playPodcastService !=null){
                if(ended){
                    ended = false;
                }
                playPodcastService.playPause();
            }
        }catch(RemoteException ex){
            ex.printStackTrace();
        }
        if(playing){
            playPause.setImageResource(R.drawable.player);
        }else{
            playPause.setImageResource(R.drawable.pausa);
        }
        playing = playing?false:true;
    }

    @OnClick(R.id.listen_podcast_activity_previous_ib)
    void putNextPodcast(){
        // The upper bound comes from the saved list when present, since that is what
        // podcastPosition indexes into then.
        int podcastsSize = savedPodcast != null ? savedPodcast.size() : podcasts.size();
        if(podcastPosition < podcastsSize-1){
            podcastPosition++;
            addSeeing = false;
            replacePlayingPodcast(false);
        }
    }

    @OnClick(R.id.listen_podcast_activity_next_ib)
    void putPreviousPodcast(){
        if(podcastPosition > 0){
            podcastPosition--;
            addSeeing = false;
            replacePlayingPodcast(false);
        }
    }

    /**
     * The service's playPause is toggled first, before the new podcast is chosen. A podcast that
     * passes the gate is loaded with replacePodcast, and the loading dialog stays up until the
     * chunk broadcast hides it. Passing true skips the premium gate after a purchase or a watched
     * ad.
     */
    private void replacePlayingPodcast(boolean fromVideoAddWatched) {
        try{
            if(playPodcastService !=null){
                playPodcastService.playPause();
            }
        }catch(RemoteException ex){
            ex.printStackTrace();
        }

        if (!fromVideoAddWatched && !isPremium && podcasts.get(podcastPosition).getIsPremium()) {
            initInApp();
        } else {

            if (savedPodcast != null) {                                 //si la lista de podcast guardados no es nula
                savedPodcastId = savedPodcast.get(podcastPosition).getId(); //reemplazo el savedPodcastId por el que le digo el podcastPosition
            }

            setIsSavedPodcast();                                          //pone el isSavedPodcast en true si el id esta en las sharedpreferences
            try{
                if(playPodcastService !=null){
                    playPodcastService.replacePodcast(getPodcastId(), isSavedPodcast);
                }
            }catch(RemoteException ex){
                ex.printStackTrace();
            }
            setIsSavedPodcast();
            if(loadingDialog!=null && !loadingDialog.isShowing() && !context.isFinishing())
                loadingDialog.show();
            if(podcastTitle !=null){
                podcastTitle.setText(getPodcastTitle());
            }
        }
    }

    @OnClick(R.id.listen_podcast_download)
    void downloadDeletePodcast(){
        if (isPremium) {                                                                              //solo para usuarios premium
            if (!isSavedPodcast) {                                                                        //si el isSavedPodcast es false
                circularSeekBar.activeDownload(podcasts.get(podcastPosition).getObjectId());              //activo el seekbar para descargar el podcast y pondo el isSavedPodcast en true
                isSavedPodcast = true;
            } else if ((savedPodcastId != null && deletePodcast(savedPodcastId)) ||                   //si el id del mipodcast tiene algo, y al eliminar me da true el deletePodcast
                    deletePodcast(podcasts.get(podcastPosition).getObjectId())) {                        //o si el deletePodcast me devuelve true al pasarle el objectId
                isSavedPodcast = false;                                                                   //seteo el isSavedPodcast en false, cambio el color del circulo y pongo el boton de descargar
                circularSeekBar.setChangeColorcircle();
                changeButtonDownload();
                setResult(RESULT_OK);
            }
        }
    }

    /**
     * Non-premium users never see the button. When the podcast was opened from a saved id and is
     * no longer saved, the button becomes invisible rather than offering a fresh download.
     */
    public void changeButtonDownload() {
        if(!isPremium){
            download.setVisibility(View.GONE);
        }
        if(isSavedPodcast){
            Log.e("Icon Download", " Delete");
            download.setImageResource(R.drawable.bin);
            download.setTag(IMAGE_DELETE);
            Toast.makeText(context, R.string.saved_podcast, Toast.LENGTH_SHORT).show();
        }else{
            Log.e("Icon Download", "Save");
            circularSeekBar.setChangeColorcircle();
            if(savedPodcastId != null) {
                download.setVisibility(View.INVISIBLE);
            }
            download.setImageResource(R.drawable.download_podcast);
            download.setTag(IMAGE_DOWNLOAD);
        }
    }

    /**
     * Each call creates a new Timer, so callers check isProgressRefresing first, and the
     * end-of-podcast branch cancels it before ended can start another. Ticks run on the UI thread
     * and only count while playing is true.
     */
    private void activeRefreshProgres(){
        refreshProgres = new Timer();
        isProgressRefresing = true;
        refreshProgres.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playing) {
                            timePassed = timePassed + 1000;
                            setTime();
                            int progress = 0;
                            if (getPodcastDuraction() > 0) {
                                // Milliseconds over seconds, then divided by 10, gives a
                                // percentage; for example, 150000 / 300 = 500, and 500 / 10 = 50.
                                progress = (timePassed / getPodcastDuraction()) / 10;
                            }
                            circularSeekBar.setProgress(progress);

                            // Reaching the duration resets the bar and clock and pauses through
                            // playPauseMediaPlayer. It then sets ended, so the next seek-bar
                            // change replays from the start.
                            if (timePassed >= getPodcastDuraction() * 1000) {
                                circularSeekBar.setProgress(0);
                                timePassed = 1;
                                progressTime.setText("00:00");
                                playPauseMediaPlayer();
                                ended = true;
                                refreshProgres.cancel();
                                isProgressRefresing = false;
                            }
                        }
                    }
                });
            }
        }, 0, 1000);

    }
    /**
     * Pads minutes and seconds to two digits; for example, 65000 ms gives 1 minute and 5 seconds,
     * shown as "01:05". Minutes are not capped at 59, so 3723000 ms shows as "62:03".
     */
    private void setTime(){
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(timePassed);
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(timePassed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timePassed)));
        String time;
        if(minutes<10 && seconds<10){
            time = "0"+minutes+":0"+seconds;
        }else if(minutes<10){
            time = "0"+minutes+":"+seconds;
        }else if(seconds<10){
            time = minutes+":0"+seconds;
        }else{
            time = minutes+":"+seconds;
        }
        progressTime.setText(time);
    }
    @Override
    protected void onDestroy() {
        // The receiver flag prevents a second unregisterReceiver after onBackPressed already
        // unregistered, which would throw IllegalArgumentException.
        if(refreshProgres != null){
            refreshProgres.cancel();
        }
        if(registeredReceiver){
            unregisterReceiver(bReceiver);
            registeredReceiver = false;
        }
        super.onDestroy();
    }

    /**
     * The result comes back in onActivityResult under Constants.COD_COLONY, where a successful
     * view unlocks the current podcast.
     */
    public void startMovieColony(){
        Intent i = new Intent(this,InterstitialAdColony.class);
        startActivityForResult(i, Constants.COD_COLONY);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Kept so a completed purchase can hide the subscribe item in onActivityResult.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 1001 carries the purchase extras. On RESULT_OK the user becomes premium locally
        // and in the app singleton, and playback continues by binding if not yet bound or by
        // reloading the current podcast with the gate bypassed.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                isPremium = true;
                if(menu != null) {
                    MenuItem item = menu.findItem(R.id.tabs_activity_menu_subscribe);
                    item.setVisible(false);
                    supportInvalidateOptionsMenu();
                }

                MarcadorInt appState = ((MarcadorInt) context.getApplicationContext());
                appState.setPremium(true);

                if(loadingDialog!=null && !loadingDialog.isShowing() && !context.isFinishing())
                    loadingDialog.show();

                if(!serviceBinded){
                    bindServiceIfPremium(true);
                }else{
                    replacePlayingPodcast(true);
                }
            }
        }
        else if (requestCode == Constants.COD_COLONY) {
            if(resultCode == Activity.RESULT_OK){
                // A watched ad unlocks the current podcast the same way a purchase does, by
                // passing true so the gate is skipped.
                addSeeing = true;
                if(loadingDialog!=null && !loadingDialog.isShowing() && !context.isFinishing())
                    loadingDialog.show();
                if(!serviceBinded){
                    bindServiceIfPremium(true);
                }else{
                    replacePlayingPodcast(true);
                }
            }else{
                Log.e("ListenPodcastActivity", " return AdColony FAIL!");
                super.onActivityResult(requestCode, resultCode, data); // the result can come before onStart: lets the back press run
                onBackPressed();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed(){
        if(playPodcastService !=null){
            stopService(playbackServiceIntent);
        }
        if(musicBound){
            if(musicConnection!=null)
                unbindService(musicConnection);

            musicBound=false;
            serviceBinded = false;
        }
        playPodcastService = null;
        if(bReceiver != null && registeredReceiver){
            unregisterReceiver(bReceiver);
            registeredReceiver = false;
        }
        super.onBackPressed();
    }
    @Override
    protected void onPause(){
        super.onPause();
        // Unbinding on pause leaves the started service running. Clearing serviceBinded lets
        // bindServiceIfPremium bind again.
        if(musicBound){
            unbindService(musicConnection);
            serviceBinded = false;
            musicBound=false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends the metadata without checking for an existing entry with the same id, then writes
     * the whole file. A write failure is only logged, so the metadata entry stays saved.
     */
    public void savePodcast(ParsePodcast podcast){
        ListPodcastModel podcastModel = new ListPodcastModel(podcast.getObjectId(), podcast.getTitle(),podcast.getFechaPodcast(), podcast.getDuration());
        ArrayList<ListPodcastModel> podcastsGuardados = readSharedPreferences();
        if(podcastsGuardados == null)
            podcastsGuardados = new ArrayList<ListPodcastModel>();

        podcastsGuardados.add(podcastModel);
        saveSharedPreferences(podcastsGuardados);
        try {
            OpFile.writePodcast(context, podcast.getObjectId(), podcast.getMp3());
            Log.e("savePodcast", " SAVE OK");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first chunk adds the metadata entry, so a download appears in the saved list as
     * soon as it begins; each chunk is then written at its position.
     */
    public void savePodcastChunk(ParsePodcast podcast, byte[]chunk,boolean first,int position,int sizechunk){
        if(first){
            ListPodcastModel podcastModel = new ListPodcastModel(podcast.getObjectId(), podcast.getTitle(),podcast.getFechaPodcast(), podcast.getDuration());
            ArrayList<ListPodcastModel> podcastsGuardados = readSharedPreferences();
            if(podcastsGuardados == null)
                podcastsGuardados = new ArrayList<ListPodcastModel>();

            podcastsGuardados.add(podcastModel);
            saveSharedPreferences(podcastsGuardados);
        }

        try {
            OpFile.writePodcastChunck(context, podcast.getObjectId(), chunk,position,sizechunk,first);
            Log.e("savePodcast", " SAVE OK");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the "LIST" key is absent, because Gson returns null for null JSON; a
     * stored empty array gives an empty list instead.
     */
    public ArrayList<ListPodcastModel> readSharedPreferences(){
        ArrayList<ListPodcastModel> mispodcast = null;
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String list = preferences.getString("LIST", null);
        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();
        ListPodcastModel[] el = gson.fromJson(list, ListPodcastModel[].class);
        if (el != null) {
            mispodcast = new ArrayList<>();
            for (int i = 0; i < el.length; i++) {
                mispodcast.add(el[i]);
            }
        }
        return mispodcast;
    }

    public boolean saveSharedPreferences(ArrayList<ListPodcastModel> list){
        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();
        String json = gson.toJson(list);
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = preferences.edit();
        e.putString("LIST",  json);
        // commit writes synchronously and returns whether the write succeeded, so callers can act
        // on the result right away.
        return e.commit();
    }

    /**
     * Sets the flag from the first matching id and stops there. When the stored list is null or
     * empty the flag keeps its previous value, and the download button is refreshed either way.
     */
    public void setIsSavedPodcast() {
        ArrayList<ListPodcastModel> misPodcast = readSharedPreferences();
        if (misPodcast != null) {
            for (ListPodcastModel podcastGuardado : misPodcast) {
                if(podcastGuardado.getId().equals(getPodcastId())){
                    isSavedPodcast = true;
                    circularSeekBar.setSavedPodcast();
                    break;
                }else{
                    isSavedPodcast = false;
                }
            }
        }
        changeButtonDownload();

    }

    /**
     * The stored list is changed only after the file delete succeeds. Only the first entry whose
     * id matches, ignoring case, is removed.
     */
    public boolean deletePodcast(String objectId){
        if(OpFile.deleteFilePodcast(this,objectId)){
            Log.e("Delete File", "OK");
            ArrayList<ListPodcastModel> data = readSharedPreferences();
            for(int i=0;i<data.size();i++){
                if(data.get(i).getId().equalsIgnoreCase(objectId)){
                    data.remove(i);
                    break;
                }
            }
            saveSharedPreferences(data);
            return true;
        }
        return false;
    }

    private String getPodcastId(){
        // Prefers the saved id. Otherwise it uses the catalogue entry at the position, or an empty
        // string when the position is past the end.
        return savedPodcastId != null && !savedPodcastId.isEmpty() ? savedPodcastId : podcastPosition < podcasts.size() ? podcasts.get(podcastPosition).getObjectId() : "";
    }

    private String getPodcastTitle(){
        if(savedPodcast != null){
            return podcastPosition < savedPodcast.size() ?  savedPodcast.get(podcastPosition).getTitle() : "";
        }else if(podcasts != null){
            return podcastPosition < podcasts.size() ? podcasts.get(podcastPosition).getTitle() : "";
        }
        return "";

    }

    /**
     * The value is treated as seconds by the progress math, which multiplies it by 1000 to compare
     * against timePassed.
     */
    private int getPodcastDuraction(){
        return savedPodcast != null ? savedPodcast.get(podcastPosition).getDuration() : podcasts.get(podcastPosition).getDuration();
    }


    @Override
    public void onParsedResponse(int responseCode, Object parsedResponse) {
        // Only response code 55 is handled, and it carries the podcast list. The timer is started
        // here as well as by the chunk broadcast, guarded so only one runs.
        if (responseCode == 55) {
            podcasts = (ArrayList<ParsePodcast>) parsedResponse;
            initActivity();
            if(!isProgressRefresing) {
                activeRefreshProgres();
            }

        }
    }

    @Override
    public void onErrorParsingReceivingResponse(int error) {
        GuiUtil.showErrorDialog(context, getString(R.string.conection_error));
    }

    /**
     * Non-premium users get a banner ad. For premium users the ad area is removed from the
     * container so it takes no space.
     */
    public void getBanner(){
        if(!MarcadorInt.getInstance().isPremium()){
            AdView mAdView = (AdView) findViewById(R.id.adView_podcast);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice( AdRequest.DEVICE_ID_EMULATOR).addTestDevice("B796EE5028740DAF07D490BF3D6770A0").build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }
            });
        }else{
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.podcast_container);
            linearLayout.removeView(findViewById(R.id.podcast_remove_if_is_premium));
        }
    }
}
