/*
 * Runs playlist load, expand and save requests as an IntentService, handling one queued intent at
 * a time on a worker thread in onHandleIntent. A CANCEL intent is intercepted in onStartCommand on
 * the main thread, so it can flag and cancel the current loader or expander at once. Each step
 * records a PlaylistStatus in a volatile field and in shared preferences, and the static query
 * methods read the preferences copy through any ContextWrapper without the service instance.
 * Results go out as local broadcasts. The last loaded or expanded playlist is kept in a static
 * field, so a later EXPAND or SAVE can use it.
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

public class Audioplayer_1581616427_4948480f2f_PlaylistManager extends IntentService {
    /**
     * Every broadcast helper uses this, so broadcasting depends on onCreate having run; the
     * service lifecycle calls onCreate before any intent is delivered.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives service instances: an IntentService stops itself once its queue is
     * empty, yet a later EXPAND or SAVE still finds the playlist stored here by the last LOAD or
     * EXPAND.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change this
     * loader's state while onHandleIntent uses it on the worker thread; savePlaylist also reuses
     * this field for the loader that writes the file.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Volatile for the same reason as the loader field: a CANCEL on the main thread cancels the
     * expander that the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, and onDestroy checks it so that a save in progress is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; LOAD and EXPAND both check it before reporting a result.
     */
    private volatile boolean cancelled = false;

    /**
     * Builds an explicit LOAD intent for this service. The maximum age of 0 switches off the
     * staleness test in loadPlaylist, so a playlist of any age loads, whereas an intent without
     * the extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1581616427_4948480f2f_PlaylistManager.class);
        intent.putExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finishes without cancellation or failure and
     * passes the age test; every other path returns null. Cancellation leaves the status at
     * LOADING, and onHandleIntent turns that into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = this.loader;
        Playlist playlist = null;
        if (currentLoader != null) {
            PlaylistStatus failureStatus;
            try {
                // The time is taken before loading, so a slow load does not add to the age.
                // Example: a lastModified 172800000 ms before this moment, checked against the
                // default 86400000 ms maximum, gives an age above the limit, so STALE is set and
                // null is returned.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = currentTimeMillis - this.loader.lastModified;
                    // A positive maximum age marks older (or future-dated) playlists as stale
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The conversion runs only after the age test passes, and AudioService is told
                    // before the caller broadcasts PLAYLIST_LOADED.
                    playlist = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * A missing key gives UNKNOWN; otherwise the enum name written by saveStatus is turned back
     * into a PlaylistStatus. Mode 0 is MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.examplepub.lagu_rohani_terbaru.Audioplayer_1581616427_4948480f2f.PlaylistManager", 0);
        return (prefs == null || !prefs.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.examplepub.lagu_rohani_terbaru.Audioplayer_1581616427_4948480f2f.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use, with no LOAD
     * first.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes through a new loader that wraps the playlist and also replaces this.loader; because
     * the status is SAVING meanwhile, onDestroy leaves this loader alone. A null playlist, or a
     * null or empty filename, skips the write and reports ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // setStatus must come before broadcastError, which copies this.status into the
                // STATUS extra.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory and persisted copies together; readStatus and the static checks see
     * only the persisted copy.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    /**
     * commit writes synchronously, so the status is stored before the next step of onHandleIntent
     * runs; a null preferences object or editor skips the write without error.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences.Editor editor;
        SharedPreferences sharedPreferences = getSharedPreferences("com.examplepub.lagu_rohani_terbaru.Audioplayer_1581616427_4948480f2f.PlaylistManager", 0);
        if (sharedPreferences == null || (editor = sharedPreferences.edit()) == null) {
            return;
        }
        editor.putString(key, playlistStatus.name());
        editor.commit();
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they report the last step the service recorded,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1581616427_4948480f2f_PlaylistManager() {
        super("Audioplayer_1581616427_4948480f2f_PlaylistManager");
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A loader that is still running or pending is marked CANCELLED unless the status is
        // SAVING, so a save in progress is not interrupted; a running or pending expander is
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE
        // requests never overlap; any other action, CANCEL included, falls through with no effect.
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A result is broadcast only if no cancel arrived from onStartCommand during
                    // loading; otherwise CANCELLED_LOADING replaces whatever loadPlaylist set,
                    // even when a playlist was produced.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast is sent, so receivers of PLAYLIST_LOADED
                            // can already fetch it through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        // A null playlist without cancellation means the status is STALE,
                        // NOT_FOUND or ERROR_LOADING, and that name goes out in the STATUS extra.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Reached when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a loaded playlist, EXPAND reports ERROR_EXPANDING, and the broadcast
                // carries neither a filename nor an id.
                Playlist source = loadedPlaylist;
                if (source != null) {
                    // The id is taken from the source, so error broadcasts name the playlist that
                    // was being expanded.
                    String playlistId = source.id;
                    boolean saveAfterExpanding = false;
                    // Four resource ids name string arrays of files, titles, descriptions and
                    // track types; all four are read from the service's Resources and passed
                    // together to expand.
                    int filesResId = intent.getIntExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the flag. A null filename passes the empty-string
                    // test, so the save is attempted and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    // A cancel that arrived before expansion starts is reported before any
                    // resource is read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = this.expander;
                                // The expander is built from the id and name only, so the author,
                                // image and description are copied onto it before expand runs.
                                currentExpander.author = source.author;
                                currentExpander.image = source.image;
                                currentExpander.description = source.description;
                                playlist = currentExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancel during expand takes precedence over any result it returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // loadedPlaylist is then replaced by the expanded result.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        loadedPlaylist = playlist;
                        expandedIntent.putExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs in the same worker call, after PLAYLIST_EXPANDED is sent,
                        // so the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again itself; with no loaded playlist or no filename,
                // it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME"));
            }
            // CANCEL is handled in onStartCommand
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy with an earlier request, and the volatile fields carry the change
        // to that thread. The CANCEL intent is still passed to super and queued, and
        // onHandleIntent ignores it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Carries only the filename; unlike the error broadcast, it has no status extra.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always includes the current status name, while the filename and playlist id are added only
     * when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.examplepub.lagu_rohani_terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
