/*
 * Requests queue in the IntentService and run one at a time on its worker thread. Cancel intents,
 * by contrast, are recorded at once by onStartCommand into cancelTimes, which the worker checks
 * before starting and before each buffer read. A request passes the checks in onHandleIntent, then
 * download streams the body and settles the file, and every outcome goes out through answer and
 * send. onCreate sets broadcastManager, and the service lifecycle runs it before any intent is
 * handled.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that fetches one URL at a time over HTTP into the path that it is given. It writes
 * to "path.part" and renames that on success. Each step is answered by a local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carries the URL, the path, the cache
 * filename and the autoplay extras of the request.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.melvetia.lagu_rohani_terbaru.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";

    static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";

    /**
     * Timeouts are in milliseconds, and progress broadcasts are spaced at least 500 ms apart.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private LocalBroadcastManager broadcastManager;
    /**
     * URL to the time of its last cancel request. Filled by onStartCommand on the main thread and
     * read by the download loop on the worker thread: a request made before the cancel is dropped.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is handled here, on the calling thread, because onHandleIntent only runs after the
     * current download finishes and could not interrupt it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (from != null) {
                // A cancel without its own timestamp is stamped with the current time. A later
                // cancel of the same URL replaces the earlier time, and entries are never removed.
                cancelTimes.put(from, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // Cancels are still passed on, so they also reach onHandleIntent, which discards them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // a cancel was handled in onStartCommand
            return;
        }
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A missing or empty URL or path ends the request with ERROR, before any cancel check is
        // made.
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            error(intent, "No URL or path to download");
            return;
        }
        if (isCancelled(intent, from)) {
            send(answer(BROADCAST_CANCELLED, intent));
            return;
        }
        File target = new File(to);
        // Without EXTRA_OVERWRITE an existing target counts as done: DOWNLOADED is sent and
        // nothing is fetched.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            send(answer(BROADCAST_DOWNLOADED, intent));
            return;
        }
        send(answer(BROADCAST_DOWNLOADING, intent));
        download(intent, from, target);
    }

    private void download(Intent intent, String from, File target) {
        // Data goes to a ".part" file beside the target, so the target is only replaced after a
        // complete read.
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws an IOException, and a non-HTTP URL fails the cast with a
            // RuntimeException; both land in the catch below.
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 is an error, for example "HTTP 404 Not Found: <url>", and
            // no body is read.
            if (code < 200 || code >= 300) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg",
                // ignoring case.
                mimeType = mimeType.split(";")[0].trim();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null) {
                    for (String type : unacceptable) {
                        if (type.equalsIgnoreCase(mimeType)) {
                            error(intent, "Unacceptable content type " + mimeType + ": " + from);
                            return;
                        }
                    }
                }
            }
            long total = 0;
            String length = connection.getHeaderField("Content-Length");
            // A total of 0 means unknown: a missing or unparsable Content-Length skips the
            // completeness check below.
            if (length != null) {
                try {
                    total = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    total = 0;
                }
            }

            File directory = target.getParentFile();
            if (directory != null) {
                // The result of mkdirs is not checked. If the directory is still missing, opening
                // the temp file throws FileNotFoundException, which the catch reports.
                directory.mkdirs();
            }
            long bytes = 0;
            long lastProgress = System.currentTimeMillis();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancel check runs before every read, so a cancel takes effect once the
                    // read in progress returns (up to 8192 bytes, or up to the 30-second read
                    // timeout). cancelled records whether the loop ended by cancel or by end of
                    // stream.
                    while (!(cancelled = isCancelled(intent, from)) && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        long now = System.currentTimeMillis();
                        // Progress is throttled: with reads arriving every 100 ms, PROGRESS goes
                        // out about every fifth read.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgress = now;
                            progress(intent, bytes, total);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (cancelled) {
                // A cancelled partial file is deleted, and CANCELLED is sent instead of ERROR.
                temp.delete();
                send(answer(BROADCAST_CANCELLED, intent));
                return;
            }
            // When the length is known, a body of the wrong size is rejected, for example 1000 of
            // 2000 bytes.
            if (total > 0 && bytes != total) {
                temp.delete();
                error(intent, "Incomplete download (" + bytes + " of " + total + " bytes): " + from);
                return;
            }
            // When the total is unknown, the closing PROGRESS reports bytes of bytes, so receivers
            // see completion, for example 5000 of 5000.
            progress(intent, bytes, total > 0 ? total : bytes);
            // The old target is deleted first because File.renameTo onto an existing file depends
            // on the platform. If either step fails, the temp file is removed too.
            if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                temp.delete();
                error(intent, "Unable to write " + target.getPath());
                return;
            }
            send(answer(BROADCAST_DOWNLOADED, intent));
        } catch (IOException | RuntimeException e) {
            // Any failure after the temp file was started removes it; a null exception message
            // falls back to toString.
            temp.delete();
            error(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                // Disconnect runs on every path out of the try, including the early returns.
                connection.disconnect();
            }
        }
    }

    /**
     * A request without a timestamp is dropped by any cancel of its URL.
     */
    private boolean isCancelled(Intent intent, String from) {
        Long cancelTime = cancelTimes.get(from);
        // Requests stamped at or before the cancel time are dropped: a cancel at 1000 stops a
        // request stamped 1000 but not one stamped 1001.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void progress(Intent request, long bytes, long total) {
        send(answer(BROADCAST_PROGRESS, request)
            .putExtra(EXTRA_PROGRESS_BYTES, bytes)
            .putExtra(EXTRA_TOTAL_BYTES, total));
    }

    private void error(Intent request, String message) {
        send(answer(BROADCAST_ERROR, request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * A broadcast with the extras that every answer to the request carries.
     */
    private Intent answer(String action, Intent request) {
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        answer.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        answer.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // A request without a timestamp is answered with 0.
        answer.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0));
        answer.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The autoplay PendingIntent is copied only when the request had one.
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            answer.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return answer;
    }

    private void send(Intent answer) {
        // Local broadcasts reach only receivers registered in this process.
        broadcastManager.sendBroadcast(answer);
    }
}
