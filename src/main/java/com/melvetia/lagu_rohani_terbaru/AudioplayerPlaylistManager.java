package com.melvetia.lagu_rohani_terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.melvetia.lagu_rohani_terbaru.Playlist.PlaylistExpander;
import com.melvetia.lagu_rohani_terbaru.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs every load, expand and save request one at a time on a single worker thread.
 * Runs one request at a time on a single worker thread; the current status is mirrored into shared
 * preferences so other components can query it without binding to the service.
 * Cancel requests are seen earlier, in onStartCommand on the main thread, which is why the shared
 * fields are volatile.
 */
public class AudioplayerPlaylistManager extends IntentService {
  public static final String
      ACTION_PREFIX = "com.exampledev.lagu_rohani_terbaru.Audioplayer_1581616336_423c799e55" + ".PlaylistManager", 
  /**
   * Name of the action to load a new playlist.
   */
  ACTION_LOAD = ACTION_PREFIX + ".action.LOAD", 
  /**
   * Name of the action to expand the default playlist.
   */
  ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND",
  /**
   * Name of the action to save a playlist.
   */
  ACTION_SAVE = ACTION_PREFIX + ".action.SAVE", 
  /**
   * Name of the action to cancel playlist loading/expanding/saving.
   */
  ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL",
  /**
   * Status update broadcast for a successful playlist load. In this
   * context, "successful" means that we actually have a playlist.
   */
  BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED",
  /**
   * Status update broadcast for a successful playlist save.
   */
  BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED",
  /**
   * Status update broadcast for when the request to load a playlist
   * did not produce a playlist, for example because the file does not
   * exist, is stale or could not be read.
   */
  BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED",
  /**
   * Status update broadcast for when the request to expand a playlist
   * resulted in a successful playlist expansion.
   */
  BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED",
  /**
   * The load, expand or save process has ended in an error.
   */
  BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR",
  /**
   * Extra that specifies the filename of the operation being performed.
   * 
   * Used with BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_LOADED
   * and BROADCAST_PLAYLIST_SAVED broadcasts.
   */
  EXTRA_FILENAME = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME", 
  /**
   * Extra that specifies the playlist ID of the operation being performed.
   * 
   * Used with BROADCAST_PLAYLIST_LOADED and BROADCAST_PLAYLIST_EXPANDED
   * broadcasts.
   */
  EXTRA_PLAYLIST_ID = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.PLAYLIST_ID", 
  /**
   * Extra that specifies the playlist status as a string.
   * 
   * Used with BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR broadcasts.
   */
  EXTRA_STATUS = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.STATUS", 
  /**
   * Extra that indicates the highest age a local playlist file may have
   * in order to be loaded. A value of 0 or less accepts any age.
   * 
   * Value type: long.
   * 
   * Used with {@link #ACTION_LOAD}.
   */
  EXTRA_MAX_AGE_MILLISECS = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",    
  /**
   * Extra that specifies the resource ID for the array resource
   * containing the files to be expanded.
   * 
   * Used with ACTION_EXPAND.
   */
  EXTRA_FILES_RES_ID = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.FILES_RES_ID", 
  /**
   * Extra that specifies the resource ID for the array resource
   * containing the titles of the files to be expanded.
   * 
   * Used with ACTION_EXPAND.
   */
  EXTRA_TITLES_RES_ID = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.TITLES_RES_ID", 
  /**
   * Extra that specifies the resource ID for the array resource
   * containing the descriptions of the files to be expanded.
   * 
   * Used with ACTION_EXPAND.
   */
  EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
  /**
   * Extra that specifies the resource ID for the array resource
   * containing the track types of the files to be expanded.
   * 
   * Used with ACTION_EXPAND.
   */
  EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
  /**
   * Extra that specifies whether or not to save the playlist after
   * expanding it.
   * 
   * Used with ACTION_EXPAND.
   */
  EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * The currently loaded playlist.
   * Static so the playlist outlives each service instance; it is replaced only after a successful
   * load or expand.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads them
   * on the worker thread.
   *
   * Whether or not a cancel request has been received.
   */
  private volatile boolean cancelled;
  /**
   * This is an in-memory copy of the status. Other components read the copy that setStatus
   * writes to shared preferences, through readStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The object used to load the playlist.
   */
  private volatile PlaylistLoader loader;
  /**
   * The object used to expand the playlist.
   */
  private volatile PlaylistExpander expander;
  /**
   * Local broadcast manager for broadcasting playlist loading status
   * updates.
   */
  private LocalBroadcastManager broadcaster;  
  

  public static String getActionPrefix() { return ACTION_PREFIX + "."; }

  /**
   * Returns the same prefix as the action and broadcast names, followed by a trailing dot, so
   * callers can append a key to it directly.
   */
  public static String getPreferencePrefix() {
    return ACTION_PREFIX + ".";
  }

  /**
   * Creates an intent for initiating a playlist load operation.
   * 
   * @param context the context that is creating the intent.
   * @param filename the filename containing the playlist to load.
   * @return the intent that was created for initiating the load.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of zero turns off the staleness check in loadPlaylist, so any stored playlist is
    // accepted.
    // A maximum age of 0 accepts a file of any age. Without this extra, onHandleIntent would
    // fall back to 86400000 ms, which is one day.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  
  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

  /**
   * Gets the playlist that was loaded (from file or otherwise).
   * 
   * @return the loaded playlist.
   */
  static Playlist getLoadedPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Sets the currently loaded playlist.
   * 
   * @param playlist the loaded playlist.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    // Static state, shared by every instance of the service and by the callers of
    // getLoadedPlaylist.
    currentPlaylist = playlist;
  }
  
  /**
   * EXPANDING counts as loading and also as saving, since an expand may end with a save.
   */
  static boolean isLoading(ContextWrapper context) {  
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Whether we're busy expanding a playlist.
   * 
   * @param context the context of the caller, used to read the current status.
   * @return whether we're busy expanding a playlist.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Whether we're busy loading or expanding a playlist.
   * 
   * @param ctx the context of the caller, used to read the current status.
   * @return whether we're busy loading or expanding a playlist.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Whether we're busy saving or expanding a playlist.
   * 
   * @param ctx the context of the caller, used to read the current status.
   * @return whether we're busy saving or expanding a playlist.
   */
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }


  /**
   * Gets the current loading/expanding/saving status.
   * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no enum constant
   * makes valueOf throw.
   * 
   * @param context the context of the caller, used to read the last known status.
   * @return the current loading/expanding/saving status.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Returned when nothing has been stored yet, for example before this service has ever run.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This must match the preference file name used in saveStatus, or readers will never see
    // any status that was written.
    SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      // valueOf throws if the stored name is no longer a PlaylistStatus constant, so
      // renaming a constant breaks existing stored values.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }


  /**
   * Default constructor.
   */
  public AudioplayerPlaylistManager() {
    // This name is only used for the worker thread.
    super("Audioplayer_1581616336_423c799e55_PlaylistManager");
  }


  @Override
  public void onCreate() {
    // The broadcast manager has to exist before onHandleIntent runs, because every result path
    // broadcasts through it.
    super.onCreate();
    // Set up local broadcast manager for status updates.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  
  /**
   * The IntentService calls this method from the default worker thread with the intent that started the service.
   * When this method returns, IntentService stops the service, as appropriate.     
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {      
      String action = intent.getAction();      
      // Initiate a playlist load.
      if (ACTION_LOAD.equals(action)) {
        handleLoad(intent);
      } else if (ACTION_EXPAND.equals(action)) {
        handleExpand(intent);
      } else if (ACTION_SAVE.equals(action)) {
        handleSave(intent);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand()
        // Nothing to do; cancelling is handled in onStartCommand.
      }
    }
  }
  
  
  private void handleLoad(Intent intent) {
    Playlist playlist = null;
    
    setStatus(PlaylistStatus.LOADING);
    
    /*
     * Get the filenames.
     */
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    // Intents that carry no max age get one day (86,400,000 ms).
    // If the extra is missing, the default is one day. createLoadIntent always sets it
    // to 0.
    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    if (filename == null || "".equals(filename)) {
      // A missing or empty filename never touches the loader.
      setStatus(PlaylistStatus.ERROR_LOADING);
      sendError(filename, null);
      return;
    } 
    
    /*
     * Start loading the file.
     */
    // Returns null for a missing, stale or unreadable file, and also when the
    // loader was cancelled or failed.
    playlist = loadPlaylist(filename, maxAgeMillisecs);
    // Checked after the load returns, so a cancel that arrives mid-load still discards the result.
    // The cancel checks come first, so a cancel that arrives during the load is
    // reported as CANCELLED_LOADING even if a playlist was produced.
    if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled()))) {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      sendError(filename, null);
      return;
    }
    
    if (playlist == null) {
      // A missing file and a stale file both land here; the status extra tells receivers which one
      // happened.
      Intent outIntent = new Intent();
      outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      outIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sends the status left by loadPlaylist, such as STALE,
      // NOT_FOUND or ERROR_LOADING, so receivers can tell why
      // nothing was loaded.
      outIntent.putExtra(EXTRA_STATUS, status.name());
      outIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(outIntent);
    } else {
      // Playlist loaded -> broadcast PLAYLIST_LOADED...
      if (playlist != null) {
        /*
         * A playlist was loaded.
         */
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is set before the broadcast so receivers that call
        // getCurrentPlaylist see the new one.
        // Switch to the new playlist.
        setCurrentPlaylist(playlist);
        outIntent.putExtra(EXTRA_FILENAME, filename);
        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(outIntent);
      } 
    }
  }

  
  /**
   * Loads a playlist from a local file. A file that is older than
   * maxAgeMillisecs is not used and the status is set to stale.
   * 
   * @param filename the filename containing the playlist to load.
   * @param maxAgeMillisecs the highest age the file may have, or 0 for any age.
   * @return the loaded playlist, or null if none was loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {    
    Playlist playlist = null;      
    // Each call creates a new loader, so onDestroy and cancel requests always act on the most
    // recent operation.
    loader = new PlaylistLoader();
    if (loader != null) {
      PlaylistStatus status;
      try {        
        // Ready to load the playlist.
        long timestamp = System.currentTimeMillis();
        // The start time is taken before the load, so the time spent reading the file does
        // not count towards the file's age.
        loader.load(this, filename);
        /*
         * We have the playlist.
         */
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Measured against the time taken just before loading started, so a negative age means
          // the file claims a future time and is also treated as stale.
          long age = timestamp - loader.lastModified;
          // Example: a file modified at 1000 and loaded at 5000 has an age of 4000. It
          // is accepted with a limit of 4000 and rejected with a limit of 3999. A
          // negative age, meaning the file time is in the future, is only accepted when
          // there is no limit.
          // A stored playlist older than the allowed age is not used
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            // Stale playlist.
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // On time.
          /*
           * Convert the playlist.
           */
          playlist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The service is told about the playlist before FRESH is broadcast by the caller.
          // Hand the playlist to the audio service.
          AudioService.onPlaylistLoaded(playlist);
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // A cancelled loader sets no status here; the caller reports CANCELLED_LOADING.
        return playlist;
      } catch (FileNotFoundException e) {        
        // No local copy.
        status = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        // Write error stack trace to stdout.
        e.printStackTrace();
        // Any other read error leaves the playlist null, so the caller broadcasts
        // NOT_LOADED along with this status.
        status = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(status);
    }
    return playlist;
  }


  private void handleExpand(final Intent intent) {    
    setStatus(PlaylistStatus.EXPANDING);
    
    String filename = null;
    boolean saveAfterExpanding = false;  
    Playlist srcPlaylist = getCurrentPlaylist();
    String srcPlaylistId = (srcPlaylist != null ? srcPlaylist.id : null);
    if (srcPlaylist == null) {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      // Nothing has been loaded yet, so there is no playlist ID to report.
      sendError(filename, srcPlaylistId);         
      return;
    } else {
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename means "don't save", so the save flag is cleared along with it.
      // Saving needs a non-empty filename. If the filename is null the flag still
      // passes this check, and savePlaylist then rejects it.
      if ("".equals(filename)) {
        filename = null;
        saveAfterExpanding = false;
      }
  
      /*
       * Expand the playlist. Iff we have all data that we need
       * to expand the playlist.
       */
      Playlist playlist = null;
      
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, srcPlaylistId);
        return;
      } else if (srcPlaylist != null) {
        Resources resources = getResources();
        if (resources != null) {
          // Load files and associated metadata from resources.
          expander = new PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
          if (expander != null) {
            // Resource IDs default to 0 when the extra is missing; getStringArray then throws
            // rather than returning an empty array.
            // A missing resource ID defaults to 0. getStringArray throws for that value
            // before the expander runs.
            String[] filenames = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            /*
             * Copy data.
             */
            expander.description = srcPlaylist.description;
            expander.link = srcPlaylist.link;
            expander.author = srcPlaylist.author;
            expander.image = srcPlaylist.image;
            // Expand playlist.
            PlaylistExpander builder = expander.expand(filenames, titles, descriptions, trackTypes);
            playlist = builder.getPlaylist();
          }
        }
      }
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, srcPlaylistId);
        return;
      } else if (playlist != null) {
        // Expanded.
        setStatus(PlaylistStatus.EXPANDED);
          // Hand the expanded playlist to the audio service.
          AudioService.onPlaylistExpanded(playlist);  
        
        // Set playlist as global.
        if (playlist != null) {
          Intent outIntent = new Intent();
          outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          outIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Switch to the new playlist.
          setCurrentPlaylist(playlist);
          outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(outIntent);
        }
        
        // Saving afterwards?
        if (saveAfterExpanding) {
          // Saving reuses the expanded playlist and the same filename; this changes the status
          // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
          // Saving replaces the EXPANDED status with SAVING and then SAVED
          // or ERROR_SAVING.
          savePlaylist(playlist, filename);          
        }
        
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, srcPlaylistId);       
      }
    }        
  } 
 

  private void handleSave(final Intent intent) {
    // savePlaylist sets SAVING again, or ERROR_SAVING for invalid input.
    setStatus(PlaylistStatus.SAVING);
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    savePlaylist(getCurrentPlaylist(), filename);    
  }

  
  /**
   * Saves a playlist.
   * 
   * @param srcPlaylist the playlist that should be saved.
   * @param filename the filename where the playlist should be saved.
   */
  private void savePlaylist(Playlist srcPlaylist, String filename) {    
    // A null playlist, or a null or empty filename, falls through to the error path without
    // creating a loader.
    if (srcPlaylist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);
      return;
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any loader left over from an earlier load, so a cancel now reaches the save.
      // This replaces the field, so a later cancel or onDestroy applies to the save instead
      // of an earlier load.
      loader = new PlaylistLoader(srcPlaylist);
      if (loader == null) {
        return;
      }

      try {        
        // Ready to save the playlist.
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendPlaylistSaved(filename);
        // The early return means the error status and broadcast below only follow a
        // rejected input or an IOException.
        return;
      } catch (IOException e) {
        // Write error stack trace to stdout.
        e.printStackTrace();
      }
      
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);
    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && (ACTION_CANCEL.equals(intent.getAction()))) {
      // This flag is never reset. A cancel affects every request this instance handles
      // afterwards, until the service is recreated.
      cancelled = true;
      // Set flag so playlist loader or builder knows its work has been cancelled
      if (loader != null) {
        loader.state = PlaylistLoader.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stops the service once the queued intents have been handled; the cancel intent is still
      // passed on to the queue.
      // The cancel intent is still queued by super below. onHandleIntent ignores it.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }


  /**
   * Cancels loading and expanding that is still going on.
   */
  @Override
  public void onDestroy() {
    // Set flag so playlist loader or builder knows its work has been cancelled
    // A running save is not cancelled on destroy, so a partial write is not interrupted by it.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = PlaylistLoader.State.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    
    super.onDestroy();
  }


  /**
   * Raises a broadcast intent carrying the current error status. Passing
   * <code>null</code> for a string leaves that value out of the intent.
   * 
   * @param filename the filename of the failed operation.
   * @param playlistId the playlist ID of the failed operation.
   */
  private void sendError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the status in force at the time of sending, so setStatus must be called before this.
    // Carries whatever status was set last, so callers set the status before calling this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }


  /**
   * Raises a broadcast intent for when a playlist was successfully saved.
   * 
   * @param filename the filename where the playlist was saved.
   */
  private void sendPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);   
    broadcaster.sendBroadcast(intent);
  }

  
  /**
   * Sets the loading/expanding status for observers/listeners.
   * 
   * @param status the loading/expanding/saving status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // The field is updated before the preference write. Broadcasts sent after this call carry
    // the new status.
    saveStatus("STATUS", status);
  }


  /**
   * Saves the current status in preferences for other parties.
   * 
   * @param key the preference key to store the status under.
   * @param status the playlist's loading/expanding status.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());         
        // commit is synchronous so readStatus on another thread sees the new value at once.
        // commit writes synchronously, so readStatus in another component sees the new
        // value as soon as this returns.
        editor.commit();    
      }
    }   
  }

}
