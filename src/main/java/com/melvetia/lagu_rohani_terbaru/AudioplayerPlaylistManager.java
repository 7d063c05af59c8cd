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
 * Runs one request at a time on a single worker thread; the current status is mirrored into shared
 * preferences so other components can query it without binding to the service.
 */
public class AudioplayerPlaylistManager extends IntentService {
  public static final String
      ACTION_PREFIX = "com.exampledev.lagu_rohani_terbaru.Audioplayer_1581616336_423c799e55" + ".PlaylistManager", 
  ACTION_LOAD = ACTION_PREFIX + ".action.LOAD", 
  ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND",
  ACTION_SAVE = ACTION_PREFIX + ".action.SAVE", 
  ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL",
  BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED",
  BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED",
  BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED",
  BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED",
  BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR",
  EXTRA_FILENAME = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME", 
  EXTRA_PLAYLIST_ID = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.PLAYLIST_ID", 
  EXTRA_STATUS = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.STATUS", 
  EXTRA_MAX_AGE_MILLISECS = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",    
  EXTRA_FILES_RES_ID = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.FILES_RES_ID", 
  EXTRA_TITLES_RES_ID = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.TITLES_RES_ID", 
  EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
  EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
  EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.lagu_rohani_terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static so the playlist outlives each service instance; it is replaced only after a successful
   * load or expand.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads them
   * on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.Loader loader;
  private volatile Playlist.Builder expander;
  private LocalBroadcastManager broadcaster;  
  

  public static String getActionPrefix() { return ACTION_PREFIX + "."; }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of zero turns off the staleness check in loadPlaylist, so any stored playlist is
    // accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  
  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
  
  /**
   * EXPANDING counts as loading and also as saving, since an expand may end with a save.
   */
  static boolean isLoading(ContextWrapper context) {  
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }


  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no enum constant
   * makes valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }


  public AudioplayerPlaylistManager() {
    super("Audioplayer_1581616336_423c799e55_PlaylistManager");
  }


  @Override
  public void onCreate() {
    super.onCreate();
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
      if (ACTION_LOAD.equals(action)) {
        handleLoad(intent);
      } else if (ACTION_EXPAND.equals(action)) {
        handleExpand(intent);
      } else if (ACTION_SAVE.equals(action)) {
        handleSave(intent);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand()
      }
    }
  }
  
  
  private void handleLoad(Intent intent) {
    Playlist playlist = null;
    
    setStatus(PlaylistStatus.LOADING);
    
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    // Intents that carry no max age get one day (86,400,000 ms).
    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    if (filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_LOADING);
      sendError(filename, null);
      return;
    } 
    
    playlist = loadPlaylist(filename, maxAgeMillisecs);
    // Checked after the load returns, so a cancel that arrives mid-load still discards the result.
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
      outIntent.putExtra(EXTRA_STATUS, status.name());
      outIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(outIntent);
    } else {
      // Playlist loaded -> broadcast PLAYLIST_LOADED...
      if (playlist != null) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is set before the broadcast so receivers that call
        // getCurrentPlaylist see the new one.
        setCurrentPlaylist(playlist);
        outIntent.putExtra(EXTRA_FILENAME, filename);
        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(outIntent);
      } 
    }
  }

  
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {    
    Playlist playlist = null;      
    loader = new Playlist.Loader();        
    if (loader != null) {
      PlaylistStatus status;
      try {        
        long timestamp = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasError()) {
          // Measured against the time taken just before loading started, so a negative age means
          // the file claims a future time and is also treated as stale.
          long age = timestamp - loader.loadedAt;
          // A stored playlist older than the allowed age is not used
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // The service is told about the playlist before FRESH is broadcast by the caller.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      } catch (FileNotFoundException e) {        
        status = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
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
      if ("".equals(filename)) {
        filename = null;
        saveAfterExpanding = false;
      }
  
      Playlist playlist = null;
      
      // Even after cancelling, execution falls through, so a second error broadcast may follow
      // from the checks below.
      if (cancelled) {
        // No return here: the checks below still run
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, srcPlaylistId);
      } else if (srcPlaylist != null) {
        Resources resources = getResources();
        if (resources != null) {
          expander = new Playlist.Builder(srcPlaylist.id, srcPlaylist.name);
          if (expander != null) {
            // Resource IDs default to 0 when the extra is missing; getStringArray then throws
            // rather than returning an empty array.
            String[] filenames = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            expander.folder = srcPlaylist.folder;
            expander.genre = srcPlaylist.genre;
            expander.description = srcPlaylist.description;
            expander.imageUrl = srcPlaylist.imageUrl;
            Playlist.Builder builder = expander.expand(filenames, titles, descriptions, trackTypes);
            playlist = builder.build();
          }
        }
      }
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, srcPlaylistId);
        return;
      } else if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
          // The service receives the source playlist here, not the expanded one.
          AudioService.onPlaylistExpanded(srcPlaylist);  
        
        if (playlist != null) {
          Intent outIntent = new Intent();
          outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          outIntent.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(playlist);
          outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(outIntent);
        }
        
        if (saveAfterExpanding) {
          // Saving reuses the expanded playlist and the same filename; this changes the status
          // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
          savePlaylist(playlist, filename);          
        }
        
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, srcPlaylistId);       
      }
    }        
  } 
 

  private void handleSave(final Intent intent) {
    setStatus(PlaylistStatus.SAVING);
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    savePlaylist(getCurrentPlaylist(), filename);    
  }

  
  private void savePlaylist(Playlist srcPlaylist, String filename) {    
    if (srcPlaylist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);
      return;
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any loader left over from an earlier load, so a cancel now reaches the save.
      loader = new Playlist.Loader(srcPlaylist);      
      if (loader == null) {
        return;
      }

      try {        
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
      
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);
    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;
      // Set flag so playlist loader or builder knows its work has been cancelled
      if (loader != null) {
        loader.state = Playlist.Loader.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stops the service once the queued intents have been handled; the cancel intent is still
      // passed on to the queue.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }


  @Override
  public void onDestroy() {
    // Set flag so playlist loader or builder knows its work has been cancelled
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isBusy() || loader.isPending())) {
        loader.state = Playlist.Loader.State.CANCELLED;
      }
    }
    if (expander != null && (expander.isBusy() || expander.isPending())) {
      expander.cancel();
    }
    
    super.onDestroy();
  }


  private void sendError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the status in force at the time of sending, so setStatus must be called before this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }


  private void sendPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);   
    broadcaster.sendBroadcast(intent);
  }

  
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }


  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());         
        // commit is synchronous so readStatus on another thread sees the new value at once.
        editor.commit();    
      }
    }   
  }

}
