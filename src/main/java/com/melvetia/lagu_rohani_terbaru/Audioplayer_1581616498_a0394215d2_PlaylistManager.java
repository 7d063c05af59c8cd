/*
 * IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and reports each outcome with local broadcasts. Every state change goes through setStatus,
 * which keeps the status in a volatile field and also writes its name to a private
 * SharedPreferences file. This lets the static getStatus and is* helpers read it through any
 * ContextWrapper. The playlist being worked on is kept in the static currentPlaylist: EXPAND and
 * SAVE read it, and a successful load or expand replaces it. CANCEL is acted on in onStartCommand
 * on the main thread, and onHandleIntent checks the resulting flags at set points.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1581616498_a0394215d2_PlaylistManager extends IntentService {
    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD =
        "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616498_a0394215d2.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
        "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616498_a0394215d2.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
        "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616498_a0394215d2.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616498_a0394215d2.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through LocalBroadcastManager with CATEGORY_DEFAULT. ERROR carries
     * the status name and, when known, the file name and playlist ID.
     */
    static final String ACTION_PLAYLIST_LOADED =
        "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616498_a0394215d2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616498_a0394215d2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED =
        "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616498_a0394215d2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED =
        "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616498_a0394215d2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR =
        "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616498_a0394215d2.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME =
        "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age. When the extra is absent, onHandleIntent uses one day, and a value of
     * 0 or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * String-array resource IDs read by EXPAND for files, titles, descriptions and track types;
     * each reads as 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the EXPAND file name is not the empty string; a null name still reaches
     * savePlaylist, which then reports ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
        "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * 24 × 3,600,000 = 86,400,000 ms, computed in int, which is well below the int limit of about
     * 2.1 billion.
     */
    private static final Long MILLISECS_PER_DAY = (long)(24 * 3600000); // hours x msecs
    private static final String NAME_PREFIX = "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616498_a0394215d2.";
    // Name of the SharedPreferences file holding the status
    private static final String PREFS_NAME = NAME_PREFIX + "PlaylistManager";
    /**
     * Preferences file name plus a dot, handed out by getPrefix.
     */
    private static final String PREFIX = PREFS_NAME + ".";
    /**
     * Key of the status entry inside the PREFS_NAME preferences file; the value is a PlaylistStatus name.
     */
    private static final String PLAYLIST_STATUS = "STATUS";
    /**
     * Replaced for each load and each save. onDestroy and onStartCommand read it from the main
     * thread to cancel work.
     */
    private Playlist.PlaylistLoader loader;
    /**
     * Created for each EXPAND and kept after it ends, so later cancel checks see the last
     * expander.
     */
    private Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only in onStartCommand on the main thread and read on the worker thread, so it is
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; setStatus updates it together with the persisted value, and
     * error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is reachable through the static getter
     * and setter.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1581616498_a0394215d2_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Audioplayer_1581616498_a0394215d2_PlaylistManager");
    }

    /**
     * Creates a LOAD intent for the given file; a max age of 0 disables
     * the age check of the saved playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
            context, Audioplayer_1581616498_a0394215d2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when loading fails, is cancelled, or finds the file too old. A
     * cancel without failure leaves the status at LOADING, and the caller then sets
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // A fresh loader per call, so a cancel from the main thread reaches the load now running.
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // Age is measured from the start of the load, not its end.
                long t0 = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: with the one-day limit of 86,400,000, a file last modified 90,000,000
                // ms before t0 is STALE. A negative age, meaning a modification time after t0, is
                // also treated as STALE.
                long playlistAgeMilliSecs = t0 - loader.lastModified;
                if (maxAgeMilliSecs > 0 &&
                    (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the status of this class.
     * @see PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PLAYLIST_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so code without a reference
     * to the service can ask.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call, and every broadcast
        // method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
     public void onDestroy() {
        // The loader field is also used by savePlaylist, so cancelling it during SAVING would cut
        // a save short; only load work is stopped.
        if (status == PlaylistStatus.SAVING)
            ; // A save in progress is left to finish
        else if (loader != null && (loader.isRunning() || loader.isPending())) {
            // Tell the loader to stop
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // An expander still running or pending is told to cancel.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * @param intent the LOAD, EXPAND, SAVE or CANCEL request, handled on the worker thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread for one queued intent at a time, so the branches never overlap
        // within one service instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is checked, so an empty name moves straight
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent always carry 0, so they skip the age check; other
                // intents without the extra get one day.
                Long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }                
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // This check comes after loadPlaylist, so a cancel overrides whatever status it
                // set, even FRESH.
                if (cancelled || loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist here means NOT_FOUND, STALE or ERROR_LOADING, and the broadcast
                // carries that status.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static playlist, so a later change to currentPlaylist does not
                // affect this request.
                Playlist srcPlaylist = currentPlaylist;
                String id = null;
                if (srcPlaylist != null) {
                    id = srcPlaylist.id;
                    int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name passes this test; only the empty string disables saving.
                    if ("".equals(filename) == false)
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel request may have arrived while this intent was queued.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    }
                    else if (srcPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the source's ID and name, and the next lines
                            // copy its description, author and image.
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = srcPlaylist.description;
                                expander.author = srcPlaylist.author;
                                expander.image = srcPlaylist.image;
                                // The four arrays are passed in resource order, and the expanded
                                // result is taken with getPlaylist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // The expander may be cancelled from the main thread while expand runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    }                    
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist get the new playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(id, playlist);
                        // The save runs on this same worker thread right after the broadcast,
                        // moving the status from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                    }
                } else {
                    // No current playlist: id is still null, so the error broadcast carries no
                    // playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if it or
                // the file name is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Tell the loader to stop
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                // super still runs afterwards and queues the CANCEL intent, which onHandleIntent
                // ignores.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets SAVING itself, so both SAVE and save-after-expand end in either SAVED with a saved
     * broadcast or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveError = false;
        // Called for SAVE requests and after expanding; sets the status itself.
        if (playlist != null && filename != null && "".equals(filename) == false) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing, and replacing the field lets onDestroy
            // see that a save is under way.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    saveError = true;
                }
            } else
                return;
        } else
            saveError = true;
        // A null playlist or a null or empty file name also ends up here as ERROR_SAVING.
        if (saveError == false) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the persisted copy, so a broadcast sent after this call
     * reports the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PLAYLIST_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before setStatus
                // returns and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * @param filename may be null
     * @param id the playlist ID, may be null
     */
    private void broadcastError(String filename, String id) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistExpanded(String id, Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist
            // finds the expanded playlist.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded: NOT_FOUND, STALE or ERROR_LOADING.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver calling getCurrentPlaylist gets the playlist that
            // was just loaded.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(localIntent);
        }
    }
}
