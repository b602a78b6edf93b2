/*
 * Screens extend this instead of Activity; the start is reported after super.onStart and the stop
 * before super.onStop, so both reports fall inside the started period.
 */
package com.lanrezo.mymusicplayer;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Activity, которая сообщает Google Analytics о своём старте и остановке
 */
public class TrackedActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
