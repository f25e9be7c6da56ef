package com.callazo.callazo.gui.util;

/**
 * Values shared by the screens.
 */
public class Constants {

    /**
     * Request code of the video-ad activity (InterstitialAdColony) started for a result.
     */
    public static final int COD_COLONY = 3001;

}
