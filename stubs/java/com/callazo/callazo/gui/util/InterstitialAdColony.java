// Stand-in for the video-ad activity (an outside video-ad service, not rebuilt). It shows a
// plain screen and finishes at once: RESULT_CANCELED (video not watched) unless a test in this
// package has set videoWatched, then RESULT_OK.
package com.callazo.callazo.gui.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAdColony extends Activity {

    static boolean videoWatched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView videoTV = new TextView(this);
        videoTV.setText("V\u00eddeo");
        videoTV.setGravity(Gravity.CENTER);
        setContentView(videoTV);
        setResult(videoWatched ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
