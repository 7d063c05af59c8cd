/*
 * Tests AudioCacheService through its AudioCacheApi. setUp starts an HTTP server on a free local
 * port, registers a receiver that records the service's broadcasts, then starts and binds the
 * service until the binder hands over api. The request path decides the answer: /missing gives
 * 404, .html gives a small page, /slow sends half the body and waits on release for the rest, and
 * anything else sends SONG as audio/mpeg. Each test calls api, drives AppHost, and then checks
 * item statuses, files on disk, and broadcasts found by received.
 */
package com.melvetia.lagu_rohani_terbaru;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService as a client binds to it and starts it, with its helper services run by
 * AppHost (Robolectric runs no service by itself) and the audio files served over HTTP on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The array is filled from a fixed seed, so every run serves the same 100000 bytes and the
     * cached file can be compared byte for byte.
     */
    private static final byte[] SONG = new byte[100000];
    static {
        new Random(1).nextBytes(SONG);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast matching the setUp filter, in arrival order. received searches this list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds one entry per request that reached the server, so tests can count requests as well as
     * check the header.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    /**
     * Holds back the second half of any /slow response until counted down. tearDown counts it
     * down, so no server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioCacheApi api;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before the path is checked, so requests answered with 404 are counted too.
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            if (path.startsWith("/missing")) {
                // A length of -1 tells HttpServer that the response has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always the full body, so for /slow the client expects 100000
            // bytes while only 50000 are sent at first.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            int half = path.startsWith("/slow") ? body.length / 2 : body.length;
            out.write(body, 0, half);
            out.flush();
            try {
                // The rest is written only if release is counted down within ten seconds.
                // Otherwise the exchange closes short of its declared length.
                if (half < body.length && release.await(10, TimeUnit.SECONDS)) {
                    out.write(body, half, body.length - half);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        // A cached pool lets a blocked /slow response run alongside other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // The filter accepts the default category, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED}) {
            filter.addAction(action);
        }
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Started with ACTION_START because AppHost skips a cache-service intent without an
        // action, treating it as the one bindService lists.
        app.startService(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // AppHost registered the cache service's own binder, so api is that same service
                // instance.
                api = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                api = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // runServices idles the main looper, which lets the connection callback set api. If api is
        // still null, setUp fails.
        host.runServices();
        assertNotNull(api);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the receivers of this one go with it.
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        // Lets any /slow response still waiting finish before the host and server shut down.
        release.countDown();
        host.close();
        server.stop(0);
    }

    @Test
    public void downloadCachesTheFileWithProgressAndAnswersAlreadyInCacheAfter() throws Exception {
        final List<CacheItem.CacheItemStatus> statuses = new ArrayList<>();
        api.setStatusListener((key, status) -> statuses.add(status));
        // Starts at -1, so the check fails if no progress broadcast ever arrives.
        final int[] progressMax = {-1};
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                // Overwritten on each progress broadcast, so the value read by the check is from
                // the last one.
                progressMax[0] = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }, filter(FileDownloader.BROADCAST_PROGRESS));
        String url = base + "/audio/Song%20one.mp3";

        assertTrue(api.download(url));
        host.runServices();

        File file = new File(api.getFilePath(url));
        // The cached name must be the URL's file name with the %20 space as an underscore,
        // followed by eight lowercase hex digits.
        assertTrue(file.getName().matches("Song_one_[0-9a-f]{8}\\.mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(api.isCached(url));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, api.getCacheItem(url).status);
        // Exactly these three statuses in this order. A repeated or skipped status fails the test.
        assertEquals(List.of(CacheItem.CacheItemStatus.QUEUED, CacheItem.CacheItemStatus.DOWNLOADING,
            CacheItem.CacheItemStatus.DOWNLOADED), statuses);
        assertNotNull(received(AudioCacheService.BROADCAST_DOWNLOADED, url));
        // The progress maximum must equal the 100000-byte content length the server declared.
        assertEquals(SONG.length, progressMax[0]);
        assertEquals(List.of("audio/*"), acceptHeaders);

        // A second download of the cached URL answers ALREADY_IN_CACHE without a new request, so
        // acceptHeaders still holds one entry.
        assertTrue(api.download(url));
        host.runServices();
        assertNotNull(received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, url));
        assertEquals(1, acceptHeaders.size());
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void downloadAnswersFalseWithoutKeyOrOffline() {
        // An empty key is refused outright, yet the service must still leave the foreground.
        assertFalse(api.download(""));
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download must answer false and must not start any service.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(api.download(base + "/song.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelEndsARunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        assertTrue(api.download(url));
        // Takes the queued request off the started list so AppHost will not run it. The test runs
        // it itself on its own thread.
        final Intent request = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // onHandleIntent runs on a separate thread because the /slow response blocks it until
        // release is counted down.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // await idles the main looper while the worker reads the first half, until the item shows
        // DOWNLOADING.
        host.await(() -> api.getCacheItem(url).status == CacheItem.CacheItemStatus.DOWNLOADING);

        api.cancelDownload(url);
        // The cancel request that cancelDownload started goes to the same FileDownloader instance
        // whose worker is still blocked, as its second start.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Sends the rest of the body so the blocked read returns and the worker can finish.
        release.countDown();
        // Waits at most ten seconds. join does not fail if the worker is still alive.
        worker.join(10000);
        host.runServices();

        assertEquals(CacheItem.CacheItemStatus.CANCELLED, api.getCacheItem(url).status);
        assertFalse(new File(api.getFilePath(url)).exists());
        // Neither the target file nor a file with .part appended may remain.
        assertFalse(new File(api.getFilePath(url) + ".part").exists());
    }

    @Test
    public void notFoundAndHtmlAnswersEndAsErrors() {
        String missing = base + "/missing.mp3";
        String page = base + "/page.html";
        assertTrue(api.download(missing));
        assertTrue(api.download(page));
        host.runServices();

        assertEquals(CacheItem.CacheItemStatus.ERROR, api.getCacheItem(missing).status);
        assertEquals(CacheItem.CacheItemStatus.ERROR, api.getCacheItem(page).status);
        assertFalse(api.isCached(missing) || api.isCached(page));
        List<String> messages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())) {
                // Error broadcasts carry their message in EXTRA_FILE.
                messages.add(intent.getStringExtra(AudioCacheService.EXTRA_FILE));
            }
        }
        assertEquals(2, messages.size());
        // The two errors arrive in request order: the 404 status first, then the rejected
        // text/html content type.
        assertTrue(messages.get(0).contains("404"));
        assertTrue(messages.get(1).contains("text/html"));
    }

    @Test
    public void deleteCacheRemovesTheFile() {
        String url = base + "/song.mp3";
        api.download(url);
        host.runServices();
        File file = new File(api.getFilePath(url));
        assertTrue(file.exists());

        assertTrue(api.deleteCache(url));
        // The file is checked only after the DELETED broadcast for the URL has arrived.
        host.await(() -> received(AudioCacheService.BROADCAST_DELETED, url) != null);
        assertFalse(file.exists());
        assertFalse(api.isCached(url));
    }

    @Test
    public void mapIsSavedAndLoadedBackMergedWithTheEntriesInMemory() {
        String song = base + "/song.mp3";
        String other = base + "/other.mp3";
        api.switchFile("one.cache");
        api.download(song);
        host.runServices();
        assertTrue(app.getFileStreamPath("one.cache").exists());
        assertNotNull(received(AudioCacheService.BROADCAST_SAVED, "one.cache"));

        api.switchFile("two.cache");
        host.runServices();
        // After switching to two.cache, the song entry is no longer in memory.
        assertFalse(api.isLoaded(song));
        AudioCacheService.registerCacheMap("one.cache", null);  // as in a new process
        api.switchFile("one.cache");
        // Set before one.cache loads, so this entry is in memory at load time. The checks require
        // the loaded map to be merged with it, so song is back and other keeps priority 7.
        host.cacheService.setEntryPriority(other, 7);
        host.runServices();

        assertNotNull(received(AudioCacheService.BROADCAST_LOADED, "one.cache"));
        assertTrue(api.isCached(song));
        assertEquals(7, api.getCacheItem(other).priority);
    }

    @Test
    public void theFirstSwitchKeepsTheEntriesHeldInMemory() {
        String song = base + "/song.mp3";
        api.download(song);
        host.runServices();
        // This is the first switch, so the entry downloaded before it must survive.
        api.switchFile("first.cache");
        host.runServices();
        assertTrue(api.isCached(song));
    }

    @Test
    public void mergeAndDeleteCacheFoldsAnotherFileIntoTheCurrentOne() {
        String song = base + "/song.mp3";
        api.switchFile("old.cache");
        api.download(song);
        host.runServices();
        api.switchFile("current.cache");
        host.runServices();
        assertFalse(api.isCached(song));

        api.mergeAndDeleteCache("old.cache");
        // Merging is waited on by polling until old.cache is gone from the files directory.
        host.await(() -> !app.getFileStreamPath("old.cache").exists());
        assertTrue(api.isCached(song));
        // The registry entry for old.cache must go as well, and its song must now be in
        // current.cache.
        assertNull(AudioCacheService.getCacheMap("old.cache"));
        assertTrue(AudioCacheService.getCacheMap("current.cache").isCached(song));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        String song = base + "/song.mp3";
        api.switchFile("a.cache");
        host.runServices();
        api.download(song);
        // The switch happens before runServices, so the download finishes while b.cache is
        // current.
        api.switchFile("b.cache");
        host.runServices();

        assertFalse(api.isLoaded(song));
        assertNotNull(received(AudioCacheService.BROADCAST_DOWNLOADED, song));
        // AudioCacheLoader reads a.cache from disk, showing the download was recorded in the file
        // it was requested for.
        assertTrue(AudioCacheLoader.load(app, "a.cache").isCached(song));
    }

    @Test
    public void pastItsCapacityTheMapEvictsAnEntryAndDeletesItsFile() {
        String song = base + "/song.mp3";
        api.download(song);
        host.runServices();
        File file = new File(api.getFilePath(song));
        assertTrue(file.exists());

        // Adds getDefaultCapacity new READY entries on top of the cached song, which takes the map
        // past its capacity. The checks require the song to be evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            host.cacheService.setEntryStatus(base + "/track" + i + ".mp3", CacheItem.CacheItemStatus.READY);
        }
        host.runServices();
        assertFalse(api.isLoaded(song));
        assertFalse(file.exists());
        assertNotNull(received(AudioCacheService.BROADCAST_DELETED, song));
    }

    /**
     * Receivers are kept so tearDown can unregister them from the LocalBroadcastManager that
     * outlives the test.
     */
    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Adds the default category, as the setUp filter does, for a single action.
     */
    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private Intent received(String action, String name) {
        for (Intent intent : broadcasts) {
            // Matches the name against either EXTRA_FROM_URI or EXTRA_FILENAME, so one lookup
            // serves both URL broadcasts and cache-file broadcasts. It returns the first match, or
            // null when there is none.
            if (action.equals(intent.getAction()) && (name.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)) ||
                    name.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME)))) {
                return intent;
            }
        }
        return null;
    }
}
