/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A LOAD reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than the allowed age, and places the result
 * in the static cachedPlaylist. EXPAND and SAVE both start from that cached playlist, so they can
 * succeed only after a load, an expansion or setCachedPlaylist has filled it. Each status change
 * is written both to a field and to shared preferences, where the static readStatus helpers let
 * other components query it. A CANCEL intent is handled at once in onStartCommand, which flags the
 * active loader or expander.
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

public class Audioplayer_1581616366_90eaed90c8_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX = "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616366_90eaed90c8.PlaylistManager.";

    public static final String PREFS_NAME = "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616366_90eaed90c8.PlaylistManager";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String EXTRA_PREFIX = "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Preference key under PREFS_NAME that holds the PlaylistStatus name written by putStatus and
     * read back by readStatus.
     */
    public static final String KEY_STATUS = "STATUS";

    /**
     * Set in onCreate. Its broadcasts stay inside this app's process, so receivers must also
     * register through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because they are written on the worker thread inside
     * onHandleIntent, and read or written on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance. It is filled by broadcastLoaded,
     * broadcastExpanded and setCachedPlaylist, and read as the input for EXPAND and SAVE.
     */
    private static Playlist cachedPlaylist;

    /**
     * Replaced by every load, save and expansion, and kept here so a cancel arriving on the main
     * thread can reach whichever one is active.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1581616366_90eaed90c8_PlaylistManager() {
        // The string passed to super names the worker thread that IntentService creates.
        super("Audioplayer_1581616366_90eaed90c8_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is the one savePlaylist created, so a save under
        // way is not marked cancelled. A pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending()||loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending()
                                 || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent joins the worker queue, so a cancel takes
        // effect while a LOAD or EXPAND is still running instead of waiting behind it. The
        // cancelled flag is never reset, so any later LOAD or EXPAND queued to this instance also
        // ends as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // if we are loading or expanding then cancel it and self destruct
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age is 24 * 60 * 60 * 1000 = 86,400,000 ms. A value of 0 or less,
                // which createLoadIntent sends, turns the age check in loadPlaylist off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                 24 * 60 * 60 * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // When it returns, loadPlaylist has set FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING. The exception is a cancel, which leaves LOADING in place
                    // until the check below replaces it.
                    final Playlist list = loadPlaylist(filename, maxAgeMilliSecs);

                    // check to see if the loader has been cancelled in any way, shape or form
                    if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        // A cancelled expander left over from an earlier EXPAND also ends this
                        // load as cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                        return;
                    }
                    else if (list != null) {
                        // broadcast the load event
                        broadcastLoaded(filename, list);
                        return;
                    }
                    else {
                        // A null list without a cancel means STALE, NOT_FOUND or ERROR_LOADING,
                        // and the broadcast carries that status in EXTRA_STATUS.
                        broadcastNotLoaded(filename);
                        return;
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static reference is read once, so the rest of this branch works on one seed
                // even if cachedPlaylist is replaced meanwhile.
                final Playlist seed = cachedPlaylist;
                if (seed == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = seed.id;
                // Each id names a string-array resource. The four arrays go to expand together,
                // and the seed's author, image and description are copied onto the expander first.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                                                          0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                                           0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                                 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                               0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag and a filename that is not empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpansion = !"".equals(filename)
                                                   && intent.getBooleanExtra(
                                                           EXTRA_SAVE_AFTER_EXPANDING,
                                                           false);
                Playlist result = null;

                // This check runs before any resource is read, so a cancel that arrived while this
                // intent waited in the queue skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, seed.id);
                    return;
                }
                else {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(seed.id, seed.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = seed.author;
                            expander.image = seed.image;
                            expander.description = seed.description;

                            result = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // check to see if the loader has been cancelled in any way, shape or form
                if ((expander != null && expander.isCancelled())) {
                    // A cancel that reached the expander during expand wins over any result it
                    // produced.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                else if (result != null) {
                    // Steps in order: the status is set to EXPANDED, the result goes to
                    // AudioService, and the broadcast also replaces cachedPlaylist. An optional
                    // save then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the expanded result.
                    AudioService.onPlaylistExpanded(result);
                    // broadcast the expand event
                    broadcastExpanded(result);
                    if (saveAfterExpansion) {
                        savePlaylist(result, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever cachedPlaylist holds at this moment. When that is null,
                // savePlaylist reports ERROR_SAVING.
                final Playlist p = cachedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Shared by SAVE and by save-after-expand. It replaces loader with one that wraps the list,
     * which the SAVING check in onDestroy relies on. Only IOException is caught; on success the
     * status becomes SAVED and the filename is broadcast.
     */
    private void savePlaylist(final Playlist list, final String filename) {
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(list);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this,  filename);
                setStatus(PlaylistStatus.SAVED);
                // broadcast the save event
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status is not set here because loadPlaylist already set FRESH. The list is cached before
     * sending, so getCachedPlaylist returns it by the time any receiver runs.
     */
    private void broadcastLoaded(final String filename, final Playlist list) {
        if (list != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            cachedPlaylist = list;
            if (filename != null) {
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            }
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpanded(Playlist list) {
        if (list != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            cachedPlaylist = list;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * The status name is included so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void broadcastNotLoaded(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports whichever status was set just before the call. Filename and playlist id are added
     * only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the field and the preference in step: the field feeds EXTRA_STATUS and onDestroy, and
     * the preference feeds readStatus in other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS,
                  status);
    }

    private void putStatus(final String key,
            PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                                                          MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key,
                                 status.name());
                // commit writes to storage before it returns, and here it runs on the worker
                // thread, so the main thread is not blocked.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(final String filename,
            final long maxAgeMilliSecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return p;
        }
        try {
            // The time is taken before the read, so the age is measured from when loading began.
            final long now = System.currentTimeMillis();

            loader.load(this,
                                 filename);

            // Returns null; a cancel leaves the status to the caller's cancel check, a failure
            // sets ERROR_LOADING for the NOT_LOADED path.
            if (loader.isCancelled()||loader.hasFailed()) {
                // cancelled or failed, so don't broadcast
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return p;
            }

            final long age = now - loader.lastModified;

            // Example with maxAge 86,400,000 and now 100,000,000: a lastModified of 90,000,000
            // gives an age of 10,000,000, which is FRESH. A lastModified of 110,000,000 gives
            // -10,000,000, so a timestamp in the future counts as STALE.
            if (maxAgeMilliSecs > 0L
                && (age < 0L || age > maxAgeMilliSecs)) {
                // playlist not loaded (too old) so no point broadcasting
                setStatus(PlaylistStatus.STALE);
                return p;
            }

            // Converts, marks the list FRESH and passes it to AudioService. Caching it in
            // cachedPlaylist waits for broadcastLoaded.
            p = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Returns UNKNOWN until a status has been stored. After that, the stored name is turned back
     * into the enum with valueOf.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                                                                        MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            status
                    = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
                                                                PlaylistStatus.UNKNOWN.name()));

            return status;
        }
        return status;
    }


    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading also counts EXPANDING, while isBusy counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the seed for EXPAND or SAVE without running a LOAD.
     */
    static void setCachedPlaylist(final Playlist playlist) {
        Audioplayer_1581616366_90eaed90c8_PlaylistManager.cachedPlaylist = playlist;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Addresses this service class explicitly and sets a max age of 0, so a file of any age loads.
     */
    static Intent createLoadIntent(final Context from, final String filepath) {
        final Intent loadIntent = new Intent(ACTION_LOAD,
                                             null,
                                             from,
                                             Audioplayer_1581616366_90eaed90c8_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME,
                            filepath);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                            0L);
        return loadIntent;
    }

}
