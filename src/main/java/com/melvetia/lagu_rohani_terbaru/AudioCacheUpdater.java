/*
 * Records a finished download in a cache file other than the current one. It checks the intent's
 * filename, key and path, then sets the key's flag and DOWNLOADED status. If the service has a map
 * registered under that filename, the change runs on the main thread and the worker waits for it;
 * otherwise the map is loaded from the file, or made fresh when the file is missing. The map is
 * then saved, and one answer broadcast goes out that echoes the request's extras.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Foreground IntentService that records a finished download in a cache file that is not the
 * current one: the key gets its flag and DOWNLOADED in that file's map (the registered one, or
 * else the one in the file) and the map is saved. Answers SAVED, CANCELLED (the downloaded file is
 * gone) or ERROR, with the key, the path and the autoplay extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.melvetia.lagu_rohani_terbaru.";
    /**
     * The only action handled; any other intent is dropped without an answer.
     */
    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = PREFIX + "AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "AudioCacheUpdater.broadcast.ERROR";
    /**
     * Request and answer both carry the track's URL and its downloaded file under these two keys.
     */
    static final String EXTRA_KEY = PREFIX + "extra.KEY";
    static final String EXTRA_PATH = PREFIX + "extra.PATH";

    private static final int NOTIFICATION_ID = 0x5550;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService: every start enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start enters the foreground before the intent joins the IntentService queue, as a
        // startForegroundService start requires.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent answer;
        // All three of filename, key and path are needed; an empty or missing one gives ERROR
        // without touching any map.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 ||
            path == null || path.length() == 0) {
            answer = new Intent(BROADCAST_ERROR)
                .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "No cache file, key or path to record");
        } else if (!new File(path).exists()) {
            answer = new Intent(BROADCAST_CANCELLED);
        } else {
            try {
                // The map the service currently holds for this file, or null when none is
                // registered under the name.
                final AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
                AudioCacheMap map = registered;
                if (registered != null) {
                    // A registered map may still carry the service's listeners, which expect the
                    // main thread.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            setDownloaded(registered, key);
                        }
                    });
                } else {
                    try {
                        // Only a missing file falls back to a fresh map of the default capacity;
                        // any other read failure reaches the outer catch as ERROR.
                        map = AudioCacheLoader.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    }
                    // A loaded or fresh map has no listeners, so it can be changed here on the
                    // worker thread.
                    setDownloaded(map, key);
                }
                // Saves whichever map was changed, through a temporary file and a rename, so a
                // failed write leaves the old file whole.
                AudioCacheSaver.save(this, filename, map);
                answer = new Intent(BROADCAST_SAVED);
            } catch (IOException e) {
                answer = new Intent(BROADCAST_ERROR)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            }
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME, filename);
        answer.putExtra(EXTRA_KEY, key);
        answer.putExtra(EXTRA_PATH, path);
        // The autoplay flag is always echoed, and defaults to false when the request lacked it.
        answer.putExtra(FileDownloader.EXTRA_AUTOPLAY, intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT);
        // The pending intent is only put on the answer when the request carried one.
        if (autoplayIntent != null) {
            answer.putExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * The flag is set before the status, so a status listener told of DOWNLOADED already sees
     * isCached true. Either call may add the key and evict past capacity.
     */
    private static void setDownloaded(AudioCacheMap map, String key) {
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
    }

    private static void runOnMainThread(final Runnable runnable) {
        // Already on the main thread, the runnable runs at once, because posting and then waiting
        // would block the very thread that must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; the interrupt status is set again for the
            // IntentService thread.
            Thread.currentThread().interrupt();
        }
    }
}
