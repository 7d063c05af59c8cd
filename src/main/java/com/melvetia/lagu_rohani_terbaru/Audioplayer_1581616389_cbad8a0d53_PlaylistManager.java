/*
 * Loads, expands and saves one playlist on the IntentService worker thread, which handles queued
 * intents one at a time. Each step records a PlaylistStatus both in the status field and in
 * private SharedPreferences, so the static checkers can read it from any ContextWrapper without a
 * service instance. Results go out as local broadcasts. A loaded or expanded playlist is kept in
 * the static currentPlaylist, which the expand and save actions read, so expanding or saving needs
 * a prior successful load or a call to setCurrentPlaylist. A cancel intent is intercepted in
 * onStartCommand on the main thread, where it flags the running loader or expander.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist in the background (rather than blocking the UI thread).
 */
public class Audioplayer_1581616389_cbad8a0d53_PlaylistManager extends IntentService {

    /**
     * The load, save and expand actions are package-visible, so callers in this package can build
     * intents for them; only load has a factory method here.
     */
    static final String ACTION_LOAD = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616389_cbad8a0d53.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616389_cbad8a0d53.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616389_cbad8a0d53.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616389_cbad8a0d53.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this process with these exact actions and the default category get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616389_cbad8a0d53.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616389_cbad8a0d53.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616389_cbad8a0d53.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED= "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616389_cbad8a0d53.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616389_cbad8a0d53.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The save-after-expanding flag is read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.STATUS";

    /**
     * Name of the preferences file that holds the last status, stored under the SP_STATUS key as
     * the enum constant name.
     */
    private static final String SP_NAME = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616389_cbad8a0d53.PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    static final String ACTION_PREFIX = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616389_cbad8a0d53.PlaylistManager.";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int; it widens to long when assigned
     * below.
     */
    static final int MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
    
    /**
     * Used when a load intent carries no max-age extra; createLoadIntent passes 0 instead, which
     * turns the age check off.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;

    /**
     * Static, so it outlives a single service instance for as long as the process lives; it is
     * replaced only after a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1581616389_cbad8a0d53_PlaylistManager() {
        // The name given to the superclass becomes the name of the worker thread.
        super("Audioplayer_1581616389_cbad8a0d53_PlaylistManager");
    }

    // Creates an intent which loads the playlist from file regardless of its age.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1581616389_cbad8a0d53_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes the maxAgeMs > 0 test in loadPlaylist false, so a file of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Blocking method which loads (deserializes) the playlist from file.
    private Playlist loadPlaylist(String filename, long maxAgeMs) {

        // Returns a playlist only for a fresh load; a failed, stale or missing file or an IO error
        // sets the matching status and returns null. A cancel also returns null but leaves the
        // status at LOADING for the caller to replace.
        Playlist newPlaylist = null;
        // Kept in the field rather than a local, so a cancel from onStartCommand or onDestroy can
        // mark this loader while it works.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return newPlaylist;
        }

        try {
            // The time is taken before the blocking load, so the file age is measured against when
            // loading began.
            final long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // Nothing to load; a cancel is reported by the caller.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                final long fileAge = currentTime - loader.lastModified;
                // Example: with maxAgeMs 86,400,000 and a file modified two days ago, fileAge is
                // 172,800,000, which exceeds the limit, so the status becomes STALE and null is
                // returned. A negative age, meaning a modification time later than now, is treated
                // as stale too.
                if (maxAgeMs > 0 && (fileAge < 0 || fileAge > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    newPlaylist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it and
                    // sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /**
     * Reads the status another component persisted, giving UNKNOWN when nothing has been stored
     * yet. A stored string that is not a PlaylistStatus constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SP_STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        // Every action string above starts with this prefix, while the extra keys do not.
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that the expand and save actions act on.
        currentPlaylist = playlist;
    }

    /**
     * Saves the current playlist to file
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty name, or no playlist, ends with ERROR_SAVING and an error broadcast, and
        // nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write; onDestroy checks this value and leaves a loader that is
        // saving alone.
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist and performs the serialization. It is stored in the shared
        // field, so a cancel from onStartCommand can reach it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is set only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Each transition updates the in-memory field, which broadcastError and the not-loaded
        // broadcast read, and the persisted copy, which the static checkers read.
        this.status = status;
        writeStatus(SP_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        // commit writes synchronously on the calling worker thread, so the new status is on disk
        // when setStatus returns.
        SharedPreferences sp = this.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which failure happened. The filename and
        // playlist id are added only when they are non-null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    //
    // Simple state checking methods
    //

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper cw) {
        // Reads the persisted status, so it answers from any context even when the service is not
        // running.
        return loadStatus(cw) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus status = loadStatus(cw);
        // EXPANDING counts as loading here, and also as saving in isSaving, since an expand can be
        // followed by a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus status = loadStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //
    // Service override methods
    //

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The IntentService is destroyed once its queue is empty or after stopSelf. Unless a save is
     * in progress, a loader still running or pending is marked cancelled, and a running or pending
     * expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel a loader or expander that is still working
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. A null intent or an action other than load, expand or save
        // does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;

            //
            // Load playlist
            //

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so a bad filename moves it
                // straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // A cancel takes precedence over any result: even a loaded playlist is dropped and
                // reported as CANCELLED_LOADING.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success and is set before the broadcast,
                        // so receivers can read it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when nothing was loaded and nothing was cancelled. The status extra
                    // carries what loadPlaylist set; for example, a stale file sends STALE.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            //
            // Expand playlist
            //

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist a previous load or setCurrentPlaylist left; without
                // one the action fails at once with ERROR_EXPANDING.
                final Playlist origPlaylist = currentPlaylist;
                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = origPlaylist.id;
                // The four resource ids name string arrays that are passed to the expander as
                // parallel lists; a missing extra gives 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean savePlaylist = false;
                if (!"".equals(filename)) {
                    savePlaylist = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // A cancel that arrives before expansion starts is reported with the original
                // playlist id.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else {
                    if (origPlaylist == null) {
                        playlist = null;
                    } else {
                        Resources res = this.getResources();
                        if (res == null) {
                            playlist = null;
                        } else {
                            // The expander keeps the original id and name. It is assigned to the
                            // field so onStartCommand or onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                            if (expander == null) {
                                playlist = null;
                            } else {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                }

                // A cancel during expansion wins over any result, and currentPlaylist keeps the
                // unexpanded playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // On success the order is: EXPANDED status, AudioService notified,
                    // currentPlaylist replaced, then the broadcast. An optional save follows,
                    // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Hand the AudioService the expanded playlist that replaces the old one.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (savePlaylist) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            //
            // Save playlist
            //

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist handles a null playlist or a
                // bad filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // earlier work is still running. The super call still queues the cancel intent, and
        // onHandleIntent ignores its action.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
