package com.melvetia.lagu_rohani_terbaru;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground IntentService that writes the cache map registered under a filename
 * (AudioCacheService.getCacheMap) to the app-private file of that name, and answers SAVED or
 * ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.melvetia.lagu_rohani_terbaru.";
    static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 0x5341;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService: every start enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon or the
        // system raises an error, so this runs before the intent is queued for the worker.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        Intent answer;
        // With no registered map nothing is written and the existing file stays.
        if (map == null) {
            answer = new Intent(BROADCAST_ERROR)
                .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "No cache map for " + filename);
        } else {
            try {
                save(this, filename, map);
                answer = new Intent(BROADCAST_SAVED);
            } catch (IOException e) {
                answer = new Intent(BROADCAST_ERROR)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            }
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * The notification of a cache service that runs in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // From Android 8 on, a notification is shown only if its channel, here "audio_cache",
        // exists.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build();
    }

    /**
     * Writes beside the file first and then renames, so that a failed save leaves the last file
     * whole.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // IntentService handles one intent at a time, so the saves sent to this service never
        // overlap.
        String tempName = filename + ".tmp";
        OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            // write holds the map's lock throughout, so setters wait for the whole write.
            map.write(out);
        } finally {
            out.close();
        }
        File temp = context.getFileStreamPath(tempName);
        // On failure the temporary file is removed and the previous file stays as it was.
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            temp.delete();
            throw new IOException("Unable to write " + filename);
        }
    }
}
