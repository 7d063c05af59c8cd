/*
 * Runs playlist load, expand and save jobs one intent at a time on a background worker, and
 * reports each outcome through local broadcasts and a status value kept in private
 * SharedPreferences. A LOAD intent reads a named file through a PlaylistLoader and rejects it as
 * stale when its age passes a limit; on success it puts the playlist in a static slot shared with
 * other classes. EXPAND builds a larger playlist from that slot plus four string-array resources
 * and can go on to save it, while SAVE writes the slot to a file. CANCEL is handled in
 * onStartCommand, before the queue, so it can flag the loader or expander a running job is using.
 * Every status change goes through setStatus, and static helpers read the stored value so other
 * components can check progress without binding to the service.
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

public class Audioplayer_1581616291_6ea733ae07_PlaylistManager extends IntentService {
    /**
     * Shared prefix for every action and broadcast name; getActionPrefix exposes it.
     */
    private static final String ACTION_PREFIX = "com.examplemaker.lagu_rohani_terbaru.Audioplayer_1581616291_6ea733ae07.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These go out through LocalBroadcastManager, so only receivers in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.examplemaker.lagu_rohani_terbaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.examplemaker.lagu_rohani_terbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_FILENAME = "com.examplemaker.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.examplemaker.lagu_rohani_terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = "com.examplemaker.lagu_rohani_terbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.examplemaker.lagu_rohani_terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.examplemaker.lagu_rohani_terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.examplemaker.lagu_rohani_terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.examplemaker.lagu_rohani_terbaru.PlaylistManager.extra.STATUS";

    /**
     * Private preferences file holding the last status under PREF_STATUS; it outlives the service,
     * so readStatus works while no job runs.
     */
    private static final String PREFS_NAME = "com.examplemaker.lagu_rohani_terbaru.Audioplayer_1581616291_6ea733ae07.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Loader of the current load or save. It is volatile because onStartCommand and onDestroy
     * cancel it on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Expander of the latest EXPAND job, cancelled from the main thread in the same way.
     */
    private volatile Playlist.PlaylistExpander builder = null;
    /**
     * In-memory copy of the last status; its name goes into error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not cleared again within this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each short-lived service instance and is shared through the
     * static accessors below.
     */
    private static Playlist loadedPlaylist = null;

    public Audioplayer_1581616291_6ea733ae07_PlaylistManager() {
        super("Audioplayer_1581616291_6ea733ae07_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper cw) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Judged only from the stored status, so it works from any component holding a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Called by the loaded and expanded broadcast methods before they send.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1581616291_6ea733ae07_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an intent for loading a playlist. It will retrieve the playlist
     * regardless of age. This will create an intent for the case where you want
     * to retrieve a specific filename, again regardless of age.
     * @param context the context
     * @param filename the filename to retrieve
     * @return the intent for loading the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent retVal = new Intent(ACTION_LOAD, null, context, Audioplayer_1581616291_6ea733ae07_PlaylistManager.class);
        retVal.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0L turns off the staleness test in loadPlaylist, which needs
        // maxAgeMillisecs > 0; an intent without this extra gets one day instead.
        retVal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return retVal;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, since every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so jobs never overlap. Each
     * branch sets its status before broadcasting, because error and not-loaded broadcasts carry
     * status.name().
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoadingOrExpanding reports true for the whole job.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                // A null or empty name fails at once with ERROR_LOADING; a null filename leaves
                // the error broadcast without a filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result, so a playlist read just before CANCEL
                    // arrived is dropped; the builder test sees the expander left by the latest
                    // EXPAND job in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // load successful
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // load failed
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist oldPlaylist = getLoadedPlaylist();
                // Expanding needs a playlist already placed in the static slot by a load or an
                // earlier expand; without one, the error carries neither filename nor id.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist newPlaylist = null;
                    String playlistId = null;
                    if (oldPlaylist != null) {
                        playlistId = oldPlaylist.id;
                    }
                    // Resource IDs of the four string arrays that are handed to the expander.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving is considered only when the filename is not the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A CANCEL that arrived before this point ends the job before any resources
                    // are read, and the error carries the old playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander for each job, kept in the field so onStartCommand and
                            // onDestroy can cancel it during expand.
                            builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (builder != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata not passed to the constructor is copied from the old
                                // playlist, so the expanded playlist keeps it.
                                builder.author = oldPlaylist.author;
                                builder.description = oldPlaylist.description;
                                builder.image = oldPlaylist.image;

                                newPlaylist = builder.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Tested after expand returns, so a cancel during expansion discards
                    // newPlaylist even if one was built.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the new playlist, and the broadcast then replaces
                        // the static loaded playlist with it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);

                        // save the playlist if requested to
                        if (saveAfterExpanding) {
                            // Runs in the same worker call, so within this job the status moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and it reports ERROR_SAVING when the slot is
                // empty or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // we don't do anything here because this is handled in the
                // onStartCommand method.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
     * job is still busy in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // cancel any loading or building process
                if (loader != null) {
                    // The loader is cancelled by setting its state field, and the expander through
                    // its cancel method.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // The CANCEL intent is still queued by super.onStartCommand below and reaches the
                // empty branch in onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field, so while the status is SAVING the loader is left
        // alone and a write in progress is not cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the file is missing or unreadable, when it is stale, or when the loader
     * was cancelled or is still running; only the fresh path returns a playlist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // initialize the loader
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before the read, so a file changed after this moment has a
                // negative age and counts as stale.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // read the playlist unless the loader was cancelled or is busy
                if (!loader.isCancelled() && !loader.isRunning()) {
                    long age = now - loader.lastModified;
                    // don't retrieve the playlist if we were given a max age
                    // criterion and the age of the loaded version is greater
                    // than that.
                    if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the loaded broadcast puts it in
                        // the static slot.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // onHandleIntent then sends the not-loaded broadcast carrying NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it; a null playlist or a null or
     * empty filename skips the write and reports ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which is why onDestroy checks for SAVING before
            // cancelling the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }
        // One error path for both bad input and an IOException from save; the filename is included
        // when it is non-null.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The slot is filled before the broadcast, so receivers that call getLoadedPlaylist see
        // the new playlist.
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND, ERROR_LOADING, or
        // LOADING when the loader was still running, so receivers can tell why no playlist came.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist newPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same order as the loaded broadcast: the slot is set before receivers are told.
        setLoadedPlaylist(newPlaylist);
        if (newPlaylist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and id are added only when non-null; the caller must set the status first,
     * since its name is sent.
     */
    private void broadcastError(final String filename, final String oldId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (oldId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, oldId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the stored copy in step: the field feeds broadcasts and the stored copy
     * feeds the static readers.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() applies the change before it returns, so a status read right after
                // setStatus already sees the new value.
                editor.commit();
            }
        }
    }
}
