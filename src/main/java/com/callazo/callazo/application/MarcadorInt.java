/*
 * Holds process-wide app state on the Application object: a premium flag, an InApp helper and the
 * loaded ParsePodcast list, each read and written through plain getters and setters. onCreate
 * records the running instance for getInstance, starts Crashlytics through Fabric and sets up
 * Parse.
 */
package com.callazo.callazo.application;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.callazo.callazo.model.ParseChunks;
import com.callazo.callazo.model.ParsePodcast;
import com.callazo.callazo.util.InApp;
import com.parse.Parse;
import com.parse.ParseObject;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class MarcadorInt extends Application {

    /**
     * Set in onCreate, so once startup has run getInstance returns the Application the system
     * created.
     */
    private static MarcadorInt instance;

    private InApp inApp;
    private boolean isPremium = false;

    private ArrayList<ParsePodcast> podcasts;

    public void setPremium(boolean isPremiun) {
        this.isPremium = isPremiun;
    }

    public boolean isPremium() {
        return this.isPremium;
    }

    // first method to be called during application's startup
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        //Configuring Crashlitycs
        Fabric.with(this, new Crashlytics());

        // Enabling Parse
        ParseObject.registerSubclass(ParsePodcast.class);
        ParseObject.registerSubclass(ParseChunks.class);
        // ParseObject subclasses must be registered before Parse.initialize, so the two register
        // calls above have to stay first.
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

    }

    // Getting Singlton Instance
    public static synchronized MarcadorInt getInstance() {
        if (instance == null) {
            instance = new MarcadorInt();
        }
        return instance;
    }

    public InApp getInApp() {
        return inApp;
    }

    public void setInApp(InApp inApp) {
        this.inApp = inApp;
    }

    public ArrayList<ParsePodcast> getPodcasts() {
        return podcasts;
    }

    public void setPodcasts(ArrayList<ParsePodcast> podcasts) {
        this.podcasts = podcasts;
    }
}
