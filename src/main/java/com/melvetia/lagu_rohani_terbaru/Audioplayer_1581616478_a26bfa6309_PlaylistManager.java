/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and announces each outcome through LocalBroadcastManager broadcasts that carry the file
 * name, playlist id or status. The working playlist lives in a static field that outlives the
 * service instance: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so a
 * LOAD or setCurrentPlaylist must come first. Progress is kept as a PlaylistStatus both in a field
 * and in SharedPreferences, so the static helpers can report it from any context. A CANCEL intent
 * is acted on in onStartCommand by marking the running loader or expander cancelled.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581616478_a26bfa6309_PlaylistManager extends IntentService {
   /**
    * Static so it survives the service stopping between intents; written by successful loads and
    * expands and by setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
    * the worker thread; only a CANCEL intent sets it.
    */
   private volatile boolean cancelled;
   /**
    * Written on the worker thread and read from the main thread by the cancel path and onDestroy,
    * hence volatile.
    */
   private volatile Playlist.PlaylistLoader loader;
   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Mirrors the last status persisted by setStatus; broadcastError and the not-loaded broadcast
    * send its name as the STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Reads the persisted status, so it works while the service is not running; it returns UNKNOWN
    * when nothing was stored yet, and valueOf throws if the stored text is not an enum constant
    * name.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // The preferences name must match the one putStatus writes to; mode 0 is MODE_PRIVATE.
      SharedPreferences prefs = wrapper.getSharedPreferences("com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616478_a26bfa6309.PlaylistManager", 0);
      if(prefs != null) {
         if(prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return result;
   }

   /**
    * commit() writes synchronously, so a getStatus call made after setStatus returns sees the new
    * value.
    */
   private void putStatus(String key, PlaylistStatus value) {
      SharedPreferences prefs = this.getSharedPreferences("com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616478_a26bfa6309.PlaylistManager", 0);
      if(prefs != null) {
         android.content.SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }

   }

   /**
    * Both copies are needed: the field feeds the broadcasts, the preferences feed the static
    * status queries.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.putStatus("STATUS", newStatus);
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Prefix shared by the action and broadcast strings, e.g. prefix + "broadcast.ERROR" gives the
    * error action; the extra keys use a different prefix and cannot be built from it.
    */
   public static String getPrefix() {
      return "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616478_a26bfa6309.PlaylistManager.";
   }

   /**
    * The max age of 0 makes loadPlaylist accept a saved playlist of any age, so the one-day
    * default applies only to LOAD intents that omit this extra.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616478_a26bfa6309.PlaylistManager.action.LOAD", null, context, Audioplayer_1581616478_a26bfa6309_PlaylistManager.class);
      intent.putExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616478_a26bfa6309.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * The STATUS extra tells receivers which stage failed, e.g. CANCELLED_LOADING versus
    * ERROR_SAVING; file name and id are added only when not null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616478_a26bfa6309.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(getStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public Audioplayer_1581616478_a26bfa6309_PlaylistManager() {
      super("Audioplayer_1581616478_a26bfa6309_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Broadcast helpers use this manager, so they rely on onCreate having run, which it does
      // before any onHandleIntent.
      this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A cancel request takes effect at once instead of waiting in the work queue.
      if(intent != null && "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616478_a26bfa6309.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            // Copied to a local so the state write hits the same loader that was checked, even if
            // the worker thread replaces the field in between.
            Playlist.PlaylistLoader current = this.loader;
            current.state = Playlist.PlaylistLoader.State.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Stopping the service lets onDestroy run, so intents queued behind the current one are
         // not handled.
         this.stopSelf();
      }

      // The CANCEL intent still goes to super, which queues it like any other intent.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {
      // A save in progress is left to finish; only a pending or running load is cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         Playlist.PlaylistLoader current = this.loader;
         current.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the worker thread, one intent at a time, and dispatches on the action string.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616478_a26bfa6309.PlaylistManager.action.LOAD".equals(action)) {
            // Persisted first so isLoadingOrExpanding reports true while the load runs.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAge = intent.getLongExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty file name skips loading and reports ERROR_LOADING.
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAge);
               // Any cancel, by flag, loader or an expander left from an earlier EXPAND, turns the
               // outcome into CANCELLED_LOADING even if a playlist came back.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616478_a26bfa6309.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Set before broadcasting so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                     }
                  } else {
                     // A null playlist leaves the status chosen by loadPlaylist (STALE, NOT_FOUND
                     // or ERROR_LOADING), which receivers read from the STATUS extra.
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616478_a26bfa6309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                     notLoadedIntent.putExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME", fileName);
                     this.broadcastManager.sendBroadcast(notLoadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if("com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616478_a26bfa6309.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Taken once so the whole expand works on one playlist even if the static field
            // changes.
            Playlist source = currentPlaylist;
            if(source != null) {
               String playlistId = source.id;
               // Each of the four ids must name a string-array resource; they are read with
               // getStringArray below.
               int filesResId = intent.getIntExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // A null file name passes this test, but savePlaylist then rejects it and reports
               // ERROR_SAVING.
               if(!"".equals(fileName) && intent.getBooleanExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               Playlist expanded;
               // A cancel that arrived before expanding starts ends the request early with
               // CANCELLED_EXPANDING.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  expanded = null;
                  return;
               } else {
                  expand: {
                     if(source != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                           // Stored in the field before expand runs so a CANCEL on the main thread
                           // can reach it mid-expand.
                           this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                           if(this.expander != null) {
                              String[] files = resources.getStringArray(filesResId);
                              String[] titles = resources.getStringArray(titlesResId);
                              String[] descriptions = resources.getStringArray(descriptionsResId);
                              String[] trackTypes = resources.getStringArray(trackTypesResId);
                              // Id and name go in through the constructor and author and image are
                              // set here, all taken from the source playlist.
                              expander.author = source.author;
                              expander.image = source.image;
                              expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                              break expand;
                           }
                        }
                     }

                     expanded = null;
                  }
               }

               // Cancellation is checked before the result, so a cancelled expand reports
               // CANCELLED_EXPANDING even if it produced a playlist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // Passes the expanded result.
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616478_a26bfa6309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     // Replaced before broadcasting so receivers of the expanded broadcast read
                     // the new playlist.
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  if(saveAfterExpanding) {
                     // savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING
                     // and sends its own broadcast.
                     this.savePlaylist(expanded, fileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               // Without a current playlist nothing can be expanded, so the error carries neither
               // file name nor id.
               this.broadcastError(null, null);
            }
         } else if("com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616478_a26bfa6309.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.melvetia.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME"));
         } else {
            "com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616478_a26bfa6309.PlaylistManager.action.CANCEL".equals(action);
         }

      }
   }

   /**
    * Ends in exactly one of two outcomes: SAVED with the saved broadcast, or ERROR_SAVING with an
    * error broadcast carrying the file name, when the playlist or name is missing or the write
    * throws IOException.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      boolean failed;
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         failed = false;
      } else {
         failed = true;
      }

      if(!failed) {
         this.setStatus(PlaylistStatus.SAVING);
         // Kept in the field so onDestroy sees a SAVING status and does not cancel it, while a
         // CANCEL can still mark it.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, fileName);
         } catch (IOException e) {
            e.printStackTrace();
            failed = true;
         }
      }

      if(failed) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      } else {
         this.setStatus(PlaylistStatus.SAVED);
         this.broadcastPlaylistSaved(fileName);
      }

   }

   /**
    * Returns the playlist only when the load finished uncancelled, without failure and fresh
    * enough; otherwise returns null with status STALE, ERROR_LOADING or NOT_FOUND, or leaves
    * LOADING when the loader was cancelled.
    */
   private Playlist loadPlaylist(String fileName, long maxAge) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      Playlist.PlaylistLoader current = this.loader;
      if(current != null) {
         PlaylistStatus failure;
         try {
            // Taken before loading so the time spent reading the file does not count toward the
            // age.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // Example: maxAge 86400000 and a file modified 90000000 ms before now gives age
               // 90000000 > maxAge, so STALE and null; a modification time after now gives a
               // negative age and is also stale.
               long age = now - this.loader.lastModified;
               // a max age of zero or less accepts a saved playlist of any age
               if(maxAge > 0L && (age < 0L || age > maxAge)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.toPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService receives the playlist before onHandleIntent publishes and broadcasts
               // it.
               AudioService.onPlaylistLoaded(playlist);
            } else if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
         } catch (FileNotFoundException e) {
            failure = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
         }

         // Set once after either catch so both failures share one status update.
         this.setStatus(failure);
      }

      return playlist;
   }
}
