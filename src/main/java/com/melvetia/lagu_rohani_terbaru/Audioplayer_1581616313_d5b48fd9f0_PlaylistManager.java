/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through app-local broadcasts. A load reads a file through a PlaylistLoader,
 * rejects it if older than the allowed age, and stores the result in the static currentPlaylist.
 * An expand builds a new playlist from currentPlaylist plus four string-array resources and can
 * then save it; a save writes currentPlaylist to a named file. Every status change goes through
 * setStatus, which also writes it to private shared preferences so the static helpers can read it
 * without a service instance. Cancel intents are acted on in onStartCommand on the main thread,
 * which flags the running loader or expander; the worker checks those flags after each long step.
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

public class Audioplayer_1581616313_d5b48fd9f0_PlaylistManager extends IntentService {
    //----------
    // Constants
    //----------

    // Actions
    private static final String ACTION_PREFIX
            = "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616313_d5b48fd9f0.PlaylistManager.";

    /**
     * Needs EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS is optional.
     */
    private static final String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";

    /**
     * Works on currentPlaylist, so a load or setCurrentPlaylist must come first; takes the four
     * resource-id extras plus an optional filename and save flag.
     */
    private static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";

    /**
     * Writes currentPlaylist to the file named in EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";

    /**
     * Acted on in onStartCommand before the intent is queued, so it can reach a job already
     * running on the worker thread.
     */
    private static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    public static final String BROADCAST_PREFIX
            = ACTION_PREFIX + "broadcast.";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID; currentPlaylist already holds that playlist
     * when this is sent.
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Carries EXTRA_STATUS (NOT_FOUND, STALE or ERROR_LOADING, as set by loadPlaylist) and
     * EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Carries EXTRA_STATUS, which names the failed or cancelled step, plus filename or playlist id
     * only when the sender has one.
     */
    public static final String BROADCAST_ERROR
            = BROADCAST_PREFIX + "ERROR";

    // Extras
    public static final String EXTRA_STATUS
            = "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME
            = "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID
            = "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A long in milliseconds; zero or negative turns off the age check, and a missing extra means
     * one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID
            = "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID
            = "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Ignored when EXTRA_FILENAME is the empty string; with a null filename and this flag set,
     * savePlaylist reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared Prefs
    private static final String PREF_STATUS = "STATUS";

    //------------------------
    // Private instance fields
    //------------------------

    private volatile boolean cancelled;

    /**
     * Written on the worker thread and read by onDestroy on the main thread; setStatus keeps it
     * equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the current load or save, kept in a field so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Expander of the current expand, kept for the same cross-thread cancel as playlistFile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call.
     */
    private LocalBroadcastManager localBroadcastManager;

    //----------------
    // Static variable
    //----------------

    /** The current playlist. */
    private static Playlist currentPlaylist;

    //-----------
    // Broadcast
    //-----------

    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, so callers call setStatus before this.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    //--------------------------
    // Service Lifecycle Methods
    //--------------------------

    public Audioplayer_1581616313_d5b48fd9f0_PlaylistManager() {
        super(
                "Audioplayer_1581616313_d5b48fd9f0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The worker may be handed a null intent; it is skipped.
        if (intent != null) {

            final String action = intent.getAction();

            //--------------
            // LOADING start
            //--------------
            if (ACTION_LOAD.equals(action)) {
                // Update the status.
                setStatus(PlaylistStatus.LOADING);

                // Get extras, with defaults (one day).
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms = 24 × 60 × 60 × 1000, one day; createLoadIntent passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                Playlist playlist;
                // A null or empty name fails at once with ERROR_LOADING and an error broadcast
                // carrying no extras besides the status.
                if ((filename == null) || "".equals(filename)) {
                    // No file name. Set status and broadcast error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist from the file.
                playlist = loadPlaylist(filename, maxAge);

                // Didn't finish because cancelled or called *Cancel?
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    // Set status and broadcast error.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // The cancel flag or a cancelled loader or expander wins over whatever
                    // loadPlaylist returned, even a loaded playlist.
                    broadcastError(filename, null);
                    return;
                }

                // If we got a playlist from the file...
                if (playlist != null) {
                    // Broadcast it.
                    if (playlist != null)
                    {
                        // currentPlaylist is replaced before sending, so a receiver that calls
                        // getCurrentPlaylist on receipt gets the playlist whose id is in the
                        // broadcast.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the current playlist.
                        currentPlaylist = playlist;

                        // Add extras
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcast
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Playlist wasn't loaded. Broadcast that.
                    Intent broadcast = new Intent();
                    // The status set inside loadPlaylist tells receivers why nothing was loaded.
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            //--------------
            // EXPANDING start
            //--------------
            else if (ACTION_EXPAND.equals(action)) {
                // Update the status.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once; null means nothing was loaded or set yet, which ends the expand with
                // ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;

                Playlist newPlaylist;
                if (playlist == null) {
                    // The playlist is null. Set status and broadcast error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    String playlistId = playlist.id;

                    // Get extras.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each id defaults to 0, which names no resource, so a missing extra makes
                    // getStringArray throw Resources.NotFoundException.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                    		EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "list.m3u" with the flag true saves; filename "" never
                    // saves; no flag never saves.
                    boolean saveAfterExpanding = (!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Expand playlist
                    if (!cancelled) {
                    	newPlaylist = null;
                    	if (playlist != null)
                    	{
	                        Resources r = getResources();
	                        if (r != null)
	                        {
	                            // Assigned to the field before expanding so a cancel arriving
	                            // during expand can reach it.
	                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                            if (playlistExpander != null)
	                            {
			                        String[] files = r.getStringArray(filesResId);
			                        String[] titles = r.getStringArray(titlesResId);
			                        String[] descriptions = r.getStringArray(descriptionsResId);
			                        String[] trackTypes = r.getStringArray(trackTypesResId);
			                        // description, image and author are copied from the loaded
			                        // playlist onto the expander before expand builds the new
			                        // playlist.
			                        playlistExpander.description = playlist.description;
			                        playlistExpander.image = playlist.image;
			                        playlistExpander.author = playlist.author;
			                        // Runs synchronously on the worker thread; getPlaylist gives
			                        // the result that is checked below.
			                        newPlaylist = playlistExpander.expand(files,
			                                		titles, descriptions, trackTypes).getPlaylist();
	                            }
                            }
                        }
                    } else {
                        // Cancelled.
                        newPlaylist = null;
                        // Cancel already flagged before expansion began: nothing is built and
                        // CANCELLED_EXPANDING is reported with the playlist id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // Didn't finish because cancelled or called *Cancel?
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        // Set status and broadcast error.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // An expander cancelled mid-run is checked before newPlaylist, so any
                        // partial result is dropped and not broadcast.
                        broadcastError(null, playlistId);
                        return;
                    }

                    // If the playlist was expanded...
                    if (newPlaylist != null) {
                        // Set status.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Broadcast it.
                        if (newPlaylist != null)
                        {
                            // Status EXPANDED and AudioService are updated before currentPlaylist
                            // is swapped and the broadcast sent; a following save then moves the
                            // status on to SAVED or ERROR_SAVING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist.
                            currentPlaylist = newPlaylist;

                            // Add extras
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            // Broadcast
                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        // If saving afterwards
                        if (saveAfterExpanding) {
                            // Save playlist to file.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Set status and broadcast error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when expand returned null or resources were unavailable; the
                        // original playlist stays current.
                        broadcastError(null, playlistId);
                    }
                }
            }

            //--------------
            // SAVING start
            //--------------
            else if (ACTION_SAVE.equals(action)) {
                // Update the status.
                setStatus(PlaylistStatus.SAVING);

                // A null currentPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            //--------------
            else if (ACTION_CANCEL.equals(action)) {
                // Implemented in onStartCommand.
            }
        }
    }

    /**
     * Save the playlist to the file and broadcast the result.
     * @param filename filename; null or "" is reported as an error
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Checked here, not only by the callers, because the expand path calls this directly.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // Set status and broadcast error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because the expand path arrives here with status EXPANDED, not SAVING.
        setStatus(PlaylistStatus.SAVING);

    	// Create a loader for the playlist.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }

        // Save to the file.
        try {
            // Stored in playlistFile first so onStartCommand can mark it cancelled; onDestroy
            // leaves it alone while status is SAVING.
            playlistFile.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Only a save that returned without IOException reaches SAVED and the PLAYLIST_SAVED
        // broadcast.
        setStatus(PlaylistStatus.SAVED);

        // Broadcast SAVED with filename.
        broadcastPlaylistSaved(filename);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The cancel intent still goes to super, so it is also queued and later reaches
            // onHandleIntent, where that branch does nothing.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null)
                {
                    // The loader is cancelled by setting its state directly; the expander through
                    // cancel().
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels a loader or expander that is
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not cancelled; a pending or running load is.
        // The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads the playlist and returns the Playlist object,
     * or null if it is stale, was cancelled or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Returns non-null only on the FRESH path; every other path leaves the reason in status.
        Playlist playlist = null;
        playlistFile
        = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return null;
        }

        // Load the playlist from the file.
        try {
            // Current time, for the age check.
            long now = System.currentTimeMillis();

            // Load from the file.
            playlistFile.load(this, filename);

            // A cancelled load returns null without changing the status, and the caller reports
            // the cancel; a failed one sets ERROR_LOADING and the caller broadcasts NOT_LOADED.
            if (playlistFile.isCancelled() ||
                    (playlistFile.hasFailed())) {
                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example with maxAge 86400000: a file written two hours ago has age 7200000 and is
            // loaded; one written 25 hours ago has age 90000000 and is STALE; a modification time
            // in the future gives a negative age and is also STALE.
            long fileAge = now - playlistFile.lastModified;
            if ((maxAgeMilliSecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMilliSecs))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Create a Playlist.
            playlist = playlistFile.toPlaylist(this);

            // Set status.
            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the load before the caller broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // Set status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // FileNotFoundException, a subclass of IOException, is caught above and gives
            // NOT_FOUND; every other IOException gives ERROR_LOADING.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Field and preference are updated together so readStatus from another component agrees with
     * this service.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // The preference file name must match the one in readStatus.
        SharedPreferences sp = getSharedPreferences("com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616313_d5b48fd9f0.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (sp != null) {
            editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously before returning, so a readStatus right after sees
                // the new value.
                editor.commit();
            }
        }
    }

    //--------------------------
    // Static Convenience Methods
    //--------------------------

    /**
     * Read the status without creating local instance of PlaylistManager.
     *
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        // UNKNOWN when no status was ever written; a stored name that no constant matches makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences("com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616313_d5b48fd9f0.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Check whether loading is happening.
     *
     * @return True if status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        // Based on the persisted status, so it reflects the last setStatus call in this service.
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Check whether saving or expanding is happening.
     *
     * @return True if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Check whether expanding.
     *
     * @return True if expanding
     */
    static boolean isExpanding(ContextWrapper c) {
        final PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.EXPANDING);
    }

    // Create an intent that loads the playlist
    static Intent createLoadIntent(Context c, String filename) {
        // Max age 0 skips the staleness check, so any readable file loads; the caller still has to
        // start the service with this intent.
        Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1581616313_d5b48fd9f0_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // ignore age
        return i;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }

    // Set the currentPlaylist value.
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Lets other code supply the playlist that expand and save work on without a load.
        currentPlaylist = playlist;
    }
}
