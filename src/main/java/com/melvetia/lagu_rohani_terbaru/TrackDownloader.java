/*
 * Downloads one URL on a new thread into a temporary file in the app's cache directory and reports
 * back through the listener. A status of 400 or above is reported by onError with ERROR_STATUS,
 * and an IOException is reported with ERROR_TRANSFER. In either case onLoaded follows. run can
 * also be called directly to download on the calling thread.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a track's file into the app's cache directory on a worker thread, so that its tags can be
 * read. Error codes: -1 the transfer failed, -3 the server answered an error status.
 */
final class TrackDownloader implements Runnable {
    static final int ERROR_TRANSFER = -1;
    static final int ERROR_STATUS = -3;

    private final Context context;
    private final String url;
    private final Callbacks.DownloadListener listener;

    TrackDownloader(Context context, String url, Callbacks.DownloadListener listener) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.listener = listener;
    }

    void start() {
        new Thread(this, "TrackDownloader").start();
    }

    @Override
    public void run() {
        File file = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", "audio/*");
            // getResponseCode sends the request. An unreachable host throws here and is reported
            // as ERROR_TRANSFER.
            int code = connection.getResponseCode();
            if (code >= 400) {
                listener.onError(code + " " + connection.getResponseMessage(), ERROR_STATUS);
            } else {
                // Each run creates a new, uniquely named file. Nothing in this class deletes it.
                File temp = File.createTempFile("track", ".mp3", context.getCacheDir());
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // file is set only after the whole body has been copied, so a transfer that fails
                // part way reports null.
                file = temp;
            }
        } catch (IOException e) {
            listener.onError(e.getMessage(), ERROR_TRANSFER);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached after the error paths as well as on success, so the listener gets a LoadResult
        // after any onError, with a null file.
        listener.onLoaded(new LoadResult(url, file));
    }
}
