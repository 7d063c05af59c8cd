/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and persisting a status name in private
 * SharedPreferences. The static currentPlaylist is shared across service instances: the loaded and
 * expanded broadcast senders set it, and expansion and save read it. Cancel requests are caught in
 * onStartCommand on the main thread, which flips volatile flags and the live loader or expander;
 * the worker checks those only after its blocking step returns. The static status queries read the
 * persisted preference, so they work without a running instance.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581616524_9b0822a8d7_PlaylistManager extends IntentService {
    /**
     * LOAD, SAVE and CANCEL are private, so code outside this class can build a load request only
     * through createLoadIntent.
     */
    private static final String ACTION_LOAD = "com.songapps.lagu_rohani_terbaru.Audioplayer_1581616524_9b0822a8d7.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.songapps.lagu_rohani_terbaru.Audioplayer_1581616524_9b0822a8d7.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.songapps.lagu_rohani_terbaru.Audioplayer_1581616524_9b0822a8d7.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.songapps.lagu_rohani_terbaru.Audioplayer_1581616524_9b0822a8d7.PlaylistManager.action.CANCEL";
    /**
     * Keys for request extras and for result broadcasts; STATUS always carries a PlaylistStatus
     * constant name.
     */
    public static final String EXTRA_FILENAME = "com.songapps.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.songapps.lagu_rohani_terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.songapps.lagu_rohani_terbaru.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.songapps.lagu_rohani_terbaru.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.songapps.lagu_rohani_terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.songapps.lagu_rohani_terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.songapps.lagu_rohani_terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.songapps.lagu_rohani_terbaru.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.songapps.lagu_rohani_terbaru.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.songapps.lagu_rohani_terbaru.Audioplayer_1581616524_9b0822a8d7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.songapps.lagu_rohani_terbaru.Audioplayer_1581616524_9b0822a8d7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.songapps.lagu_rohani_terbaru.Audioplayer_1581616524_9b0822a8d7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.songapps.lagu_rohani_terbaru.Audioplayer_1581616524_9b0822a8d7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.songapps.lagu_rohani_terbaru.Audioplayer_1581616524_9b0822a8d7.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives any one service instance and is read by the next request even after
     * the service has been destroyed.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy, or the other way round, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL start and never cleared, so it affects every later request handled by
     * this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1581616524_9b0822a8d7_PlaylistManager() {
        super("Audioplayer_1581616524_9b0822a8d7_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581616524_9b0822a8d7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero turns off the staleness check in loadPlaylist; an intent without
        // this extra gets one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads what setStatus persisted, so the answer can come from an instance that has since
     * stopped. Enum.valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.songapps.lagu_rohani_terbaru.Audioplayer_1581616524_9b0822a8d7.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return ret;
    }

    public static String getPrefix() {
        // Matches the start of the action and broadcast names but not the extra keys, which lack
        // the Audioplayer segment.
        return "com.songapps.lagu_rohani_terbaru.Audioplayer_1581616524_9b0822a8d7.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so an in-progress save is not marked cancelled; a
        // pending or running load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Checked after the load returns because a CANCEL on the main thread may have hit
                // the loader mid-run; a cancelled request reports an error even if a playlist came
                // back.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                } else if (playlist != null) {
                    sendLoadedBroadcast(fileName, playlist);
                } else {
                    // Reached when loadPlaylist returned null without cancellation; the status it
                    // left (STALE, NOT_FOUND or ERROR_LOADING) travels in the broadcast.
                    sendNotLoadedBroadcast(fileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Local snapshot so a concurrent setCurrentPlaylist cannot swap the playlist
                // during expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL received before expansion starts skips the resource reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs so onStartCommand and
                            // onDestroy can cancel it while it is working.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.image = playlist.image;
                                playlistExpander.description = playlist.description;
                                // Expansion runs synchronously here; the four arrays come from the
                                // resource IDs in the intent.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // An expander cancelled from onStartCommand or onDestroy while adding tracks
                    // is reported as cancelled even though getPlaylist() may have returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist, which also becomes current inside
                        // sendExpandedBroadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        sendExpandedBroadcast(expandedPlaylist);
                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then a separate SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none is, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)){
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier request is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }
        // CANCEL intents are still passed on and queued; onHandleIntent then does nothing for
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from before the load. With a one-day maximum (86,400,000 ms) and
                // a file modified two days earlier, age is 172,800,000, so the result is STALE and
                // null; a modification time in the future gives a negative age and is also STALE.
                long loadTime = System.currentTimeMillis();

                loader.load(this, fileName);

                if (! loader.isCancelled()) {
                    if (! loader.hasFailed()) {
                        long ageMillisecs = loadTime - loader.lastModified;
                        if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears about the playlist before onHandleIntent sends
                            // the loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Bad input is rejected before any loader is created.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the load loader in the field; since status is SAVING, onDestroy will not mark
        // this one cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field feeds broadcasts and onDestroy; the preference feeds the static queries, which
        // have no instance.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void sendLoadedBroadcast(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Becomes current before receivers are told, so a receiver calling getCurrentPlaylist
            // sees it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendNotLoadedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        // Filename and playlist ID are added only when known, so receivers must treat both as
        // possibly absent.
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.songapps.lagu_rohani_terbaru.Audioplayer_1581616524_9b0822a8d7.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, acceptable on the worker thread, so the status is
                // stored before the next step runs.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
