package com.melvetia.lagu_rohani_terbaru;

import android.app.Application;

import java.io.File;

/**
 * The program's Application: hands its context to NetworkUtils and the directory of the audio
 * cache to AudioCacheMap at start.
 */
public class AudioplayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity of the process, so both are set up first.
        NetworkUtils.init(this);
        AudioCacheMap.setBaseDirectory(new File(getCacheDir(), "audio").getPath());
    }
}
