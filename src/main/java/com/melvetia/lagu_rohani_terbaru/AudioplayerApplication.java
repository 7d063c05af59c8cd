package com.melvetia.lagu_rohani_terbaru;

import android.app.Application;

/**
 * The program's Application: hands its context to NetworkUtils at start.
 */
public class AudioplayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
    }
}
