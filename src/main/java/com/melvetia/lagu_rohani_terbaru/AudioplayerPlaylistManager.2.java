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
 * Cancel requests are seen earlier, in onStartCommand on the main thread, which is why the shared
 * fields are volatile.
 */
public class AudioplayerPlaylistManager extends IntentService {
	/**
	 * Returns the same prefix as the action and broadcast names, followed by a trailing dot, so
	 * callers can append a key to it directly.
	 */
	public static String getPreferencePrefix() {
		return "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616459_10dde1bb29.PlaylistManager.";
	}
    
    /**
     * Whether or not a cancel request has been received.
     */
    private volatile boolean cancelled;
    /**
     * This is an in-memory copy of the status. Other components read the copy that setStatus
     * writes to shared preferences, through readStatus.
     */
    private volatile PlaylistStatus status;
	
	/**
	 * Local broadcast manager for broadcasting playlist loading status
	 * updates.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The currently loaded playlist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * The object used to load the playlist.
	 */
	private volatile PlaylistLoader loader;
	
	/**
	 * The object used to expand the playlist.
	 */
	private volatile PlaylistExpander expander;
	
	/**
	 * Name of the action to load a new playlist.
	 */
	private static final String ACTION_LOAD = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616459_10dde1bb29.PlaylistManager.action.LOAD";
	
	/**
	 * Creates an intent for initiating a playlist load operation.
	 * 
	 * @param context the context that is creating the intent.
	 * @param filename the filename containing the playlist to load.
	 * @return the intent that was created for initiating the load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        // This is an explicit intent, so only this service receives it. Any other component has to
        // use this factory, because the action is private.
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            AudioplayerPlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 accepts a file of any age. Without this extra, onHandleIntent would
        // fall back to 86400000 ms, which is one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
	}
	
    /**
     * Name of the action to expand the default playlist.
     */
    private static final String ACTION_EXPAND = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616459_10dde1bb29.PlaylistManager.action.EXPAND";

    /**
     * Name of the action to save a playlist.
     */
    private static final String ACTION_SAVE = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616459_10dde1bb29.PlaylistManager.action.SAVE";

	/**
	 * Name of the action to cancel playlist loading/expanding/saving.
	 */
	private static final String ACTION_CANCEL = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616459_10dde1bb29.PlaylistManager.action.CANCEL";
	
    /**
     * Status update broadcast for a successful playlist save.
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616459_10dde1bb29.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Status update broadcast for a successful playlist load. In this
	 * context, "successful" means that we actually have a playlist.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616459_10dde1bb29.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Status update broadcast for when the request to load a playlist
	 * did not produce a playlist, for example because the file does not
	 * exist, is stale or could not be read.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616459_10dde1bb29.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
    /**
     * Status update broadcast for when the request to expand a playlist
     * resulted in a successful playlist expansion.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616459_10dde1bb29.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * The load, expand or save process has ended in an error.
	 */
	static final String BROADCAST_ERROR = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616459_10dde1bb29.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra that indicates the highest age a local playlist file may have
	 * in order to be loaded. A value of 0 or less accepts any age.
	 * 
	 * Value type: long.
	 * 
	 * Used with {@link #ACTION_LOAD}.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra that specifies the playlist status as a string.
	 * 
	 * Used with BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR broadcasts.
	 */
	static final String EXTRA_STATUS = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.STATUS";
	
	/**
	 * Extra that specifies the filename of the operation being performed.
	 * 
	 * Used with BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_LOADED
	 * and BROADCAST_PLAYLIST_SAVED broadcasts.
	 */
	static final String EXTRA_FILENAME = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra that specifies the playlist ID of the operation being performed.
	 * 
	 * Used with BROADCAST_PLAYLIST_LOADED and BROADCAST_PLAYLIST_EXPANDED
	 * broadcasts.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Extra that specifies the resource ID for the array resource
     * containing the files to be expanded.
     * 
     * Used with ACTION_EXPAND.
     */
    private static final String EXTRA_FILES_RES_ID = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Extra that specifies the resource ID for the array resource
     * containing the titles of the files to be expanded.
     * 
     * Used with ACTION_EXPAND.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Extra that specifies the resource ID for the array resource
     * containing the descriptions of the files to be expanded.
     * 
     * Used with ACTION_EXPAND.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Extra that specifies the resource ID for the array resource
     * containing the track types of the files to be expanded.
     * 
     * Used with ACTION_EXPAND.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra that specifies whether or not to save the playlist after
     * expanding it.
     * 
     * Used with ACTION_EXPAND.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default constructor.
	 */
	public AudioplayerPlaylistManager() {
		// This name is only used for the worker thread.
		super("Audioplayer_1581616459_10dde1bb29_PlaylistManager");
		// Starts as UNKNOWN so that broadcastError has a non-null status to report even before any
		// action has run.
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Gets the current loading/expanding/saving status.
	 * 
	 * @param ctx the context of the caller, used to read the last known status.
	 * @return the current loading/expanding/saving status.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// Returned when nothing has been stored yet, for example before this service has ever run.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This must match the preference file name used in putStatus, or readers will never see
		// any status that was written.
		String pkg = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616459_10dde1bb29.PlaylistManager";
		SharedPreferences sp = ctx.getSharedPreferences(pkg, ContextWrapper.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// valueOf throws if the stored name is no longer a PlaylistStatus constant, so
				// renaming a constant breaks existing stored values.
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Whether we're busy expanding a playlist.
	 * 
	 * @param ctx the context of the caller, used to read the current status.
	 * @return whether we're busy expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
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
	 * Gets the playlist that was loaded (from file or otherwise).
	 * 
	 * @return the loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Sets the currently loaded playlist.
	 * 
	 * @param playlist the loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// Static state, shared by every instance of the service and by the callers of
		// getLoadedPlaylist.
		loadedPlaylist = playlist;
	}
	
	/**
	 * Loads a playlist from a local file. A file that is older than
	 * maxAgeMillis is not used and the status is set to stale.
	 * 
	 * @param filename the filename containing the playlist to load.
	 * @param maxAgeMillis the highest age the file may have, or 0 for any age.
	 * @return the loaded playlist, or null if none was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Each call creates a new loader, so onDestroy and cancel requests always act on the most
		// recent operation.
		loader = new PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Ready to load the playlist.
                long starttime = System.currentTimeMillis();
                // The start time is taken before the load, so the time spent reading the file does
                // not count towards the file's age.
                loader.load(this, filename);
                
                /*
                 * We have the playlist.
                 */
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastmodified = loader.lastModified;
                    // Example: a file modified at 1000 and loaded at 5000 has an age of 4000. It
                    // is accepted with a limit of 4000 and rejected with a limit of 3999. A
                    // negative age, meaning the file time is in the future, is only accepted when
                    // there is no limit.
                    long age = starttime - lastmodified;
                    // The age limit is only checked when maxAgeMillis is positive.
                    if (maxAgeMillis <= 0l || (age >= 0l && age <= maxAgeMillis)) {
                        // On time.
                        /*
                         * Convert the playlist.
                         */
                        playlist = loader.toPlaylist(this);
                        // When the loader is cancelled or has failed, no status is set here. The
                        // status stays LOADING and the caller sees a null playlist.
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Hand the playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Stale playlist.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // No local copy.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // Write error stack trace to stdout.
                ioe.printStackTrace();
                // Any other read error leaves the playlist null, so the caller broadcasts
                // NOT_LOADED along with this status.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}
	
    /**
     * Saves a playlist.
     * 
     * @param playlist the playlist that should be saved.
     * @param filename the filename where the playlist should be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to the error path without
        // creating a loader.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the field, so a later cancel or onDestroy applies to the save instead
            // of an earlier load.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // Ready to save the playlist.
                    loader.save(this, filename);
                    
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // The early return means the error status and broadcast below only follow a
                    // rejected input or an IOException.
                    return;
                } catch (IOException ioe) {
                    // Write error stack trace to stdout.
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError reads the status field, so the status must be set before this call.
        broadcastError(filename, null);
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
		putStatus("STATUS", status);
	}
	
	/**
	 * Raises a broadcast intent for when a playlist was successfully saved.
	 * 
	 * @param filename the filename where the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(intent);
	}
	/**
	 * Saves the current status in preferences for other parties.
	 * 
	 * @param key the preference key to store the status under.
	 * @param status the playlist's loading/expanding status.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		String pkg = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616459_10dde1bb29.PlaylistManager";
		SharedPreferences sp = this.getSharedPreferences(pkg, ContextWrapper.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor SPE = sp.edit();
			if (SPE != null) {
				SPE.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				SPE.commit();
			}
		}
	}
	
	/**
	 * Raises a broadcast intent carrying the current error status. Passing
	 * <code>null</code> for a string leaves that value out of the intent.
	 * 
	 * @param filename the filename of the failed operation.
	 * @param playlistid the playlist ID of the failed operation.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistid != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		}
		broadcastManager.a(intent);
	}
	
	@Override
	public void onCreate() {
		// The broadcast manager has to exist before onHandleIntent runs, because every result path
		// broadcasts through it.
		super.onCreate();
		// Set up local broadcast manager for status updates.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels loading and expanding that is still going on.
	 */
	@Override
	public void onDestroy() {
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
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// This flag is never reset. A cancel affects every request this instance handles
				// afterwards, until the service is recreated.
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.State.CANCELLED; 
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still queued by super below. onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Initiate a playlist load.
			if (ACTION_LOAD.equals(action)) {
		        setStatus(PlaylistStatus.LOADING);
	
		        /*
		         * Get the filenames.
		         */
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // If the extra is missing, the default is one day. createLoadIntent always sets it
		        // to 0.
		        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		        
		        /*
		         * Start loading the file.
		         */
		        if (filename != null && !"".equals(filename)) {
		            // Returns null for a missing, stale or unreadable file, and also when the
		            // loader was cancelled or failed.
		            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		            
		            // The cancel checks come first, so a cancel that arrives during the load is
		            // reported as CANCELLED_LOADING even if a playlist was produced.
		            if (! cancelled) {
		                if (loader == null || ! loader.isCancelled()) {
		                    if (expander == null || ! expander.isCancelled()) {
		                    	if (playlist != null) {
		                    		/*
		                    		 * A playlist was loaded.
		                    		 */
		                            if (playlist != null) {
		                                Intent broadcast = new Intent();
		                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                                // Switch to the new playlist.
		                                setLoadedPlaylist(playlist);
		                                broadcast.putExtra(EXTRA_FILENAME, filename);
		                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                                broadcastManager.a(broadcast);
		                            }
		                    	} else {
		                			Intent broadcast = new Intent();
		                			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                			// Sends the status left by loadPlaylist, such as STALE,
		                			// NOT_FOUND or ERROR_LOADING, so receivers can tell why
		                			// nothing was loaded.
		                			broadcast.putExtra(EXTRA_STATUS, status.name());
		                			broadcast.putExtra(EXTRA_FILENAME, filename);
		        		            broadcastManager.a(broadcast);
		                    	}
		                    } else {
		                        setStatus(PlaylistStatus.CANCELLED_LOADING);
		                        broadcastError(filename, null);
		                    }
		                } else {
		                    setStatus(PlaylistStatus.CANCELLED_LOADING);
		                    broadcastError(filename, null);
		                }
		            } else {
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
		            }
		        } else {
		            // A missing or empty filename never touches the loader.
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
		        }
			} else
	        if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            Playlist playlist = getLoadedPlaylist();
	            if (playlist != null) {
	                String playlistid = playlist.id;
	                // A missing resource ID defaults to 0. getStringArray throws for that value
	                // before the expander runs.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving needs a non-empty filename. If the filename is null the flag still
	                // passes this check, and savePlaylist then rejects it.
	                boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
	                /*
	                 * Expand the playlist. Iff we have all data that we need
	                 * to expand the playlist.
	                 */
	                Playlist expanded = null;
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	                } else
	                if (playlist != null) {
	                    Resources res = getResources();
	                    if (res != null) {
	                        // Load files and associated metadata from resources.
	                        expander = new PlaylistExpander(playlist.id, playlist.name);
	                        if (expander != null) {
		                        String[] files = res.getStringArray(filesResId);
		                        String[] titles = res.getStringArray(titlesResId);
		                        String[] descriptions = res.getStringArray(descriptionsResId);
		                        String[] themes = res.getStringArray(trackTypesResId);
		                        /*
		                         * Copy data.
		                         */
		                        expander.description = playlist.description;
		                        expander.link = playlist.link;
		                        expander.author = playlist.author;
		                        expander.image = playlist.image;
		                        // Expand playlist.
		                        expanded = expander.expand(files, titles, descriptions, themes).getPlaylist();
	                        }
	                    }
	                }
	                
	                // If the request was already cancelled, the expander is null or left over from
	                // an earlier request, so this check can go on to report ERROR_EXPANDING after
	                // CANCELLED_EXPANDING was sent.
	                if (expander == null || ! expander.isCancelled()) {
	                    // Expanded.
	                    if (expanded != null) {
	                        setStatus(PlaylistStatus.EXPANDED);
	                        // Hand the original playlist to the audio service.
	                        AudioService.onPlaylistExpanded(playlist);
	                        // Set playlist as global.
	                        if (expanded != null) {
	                            Intent broadcast = new Intent();
	                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                            // Switch to the new playlist.
	                            setLoadedPlaylist(expanded);
	                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	                            broadcastManager.a(broadcast);
	                        }
	                        // Saving afterwards?
	                        if (save) {
	                            // Saving replaces the EXPANDED status with SAVING and then SAVED
	                            // or ERROR_SAVING.
	                            savePlaylist(expanded, filename);
	                        }
	                    } else {
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, playlistid);
	                    }
	                } else {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistid);
	                }
	            } else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                // Nothing has been loaded yet, so there is no playlist ID to report.
	                broadcastError(null, null);
	            }
	        } else
	        if (ACTION_SAVE.equals(action)) {
	            // savePlaylist sets SAVING again, or ERROR_SAVING for invalid input.
	            setStatus(PlaylistStatus.SAVING);
	            savePlaylist(
	                getLoadedPlaylist(),
	                intent.getStringExtra(EXTRA_FILENAME)
	            );
	        } else
	        if (ACTION_CANCEL.equals(action)) {
	            // Nothing to do; cancelling is handled in onStartCommand.
	        }
		}
	}
}
