package com.melvetia.lagu_rohani_terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService that reads the cache map of an app-private file, registers it under the filename
 * (AudioCacheService.registerCacheMap) and answers LOADED; FILE_NOT_FOUND or ERROR when it can't.
 * Every answer carries the filename and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.melvetia.lagu_rohani_terbaru.";
    static final String BROADCAST_LOADED = PREFIX + "AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = PREFIX + "AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent answer;
        // A missing or empty name still gets an answer, so a waiting receiver always hears back;
        // the filename extra is then null or empty.
        if (filename == null || filename.length() == 0) {
            answer = new Intent(BROADCAST_ERROR)
                .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "No cache filename");
        } else {
            try {
                // The map is registered only after the whole file was read; a failed read
                // registers nothing.
                AudioCacheService.registerCacheMap(filename, load(this, filename));
                answer = new Intent(BROADCAST_LOADED);
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // its subclass; openFileInput throws it when the file is absent.
                answer = new Intent(BROADCAST_FILE_NOT_FOUND);
            } catch (IOException e) {
                answer = new Intent(BROADCAST_ERROR)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            }
        }
        // The receivers' filters list CATEGORY_DEFAULT, and an intent's categories must all be in
        // a filter for it to match.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Echoed only when set, so receivers read it with a default of false.
        if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
            answer.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * A map of the service's default capacity, without listeners, filled from the file.
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // No eviction listener, so entries dropped while reading only lose their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        InputStream in = new BufferedInputStream(context.openFileInput(filename));
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }
}
