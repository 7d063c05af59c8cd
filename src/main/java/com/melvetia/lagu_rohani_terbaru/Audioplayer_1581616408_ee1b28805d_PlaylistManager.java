/*
 * Runs playlist loading, expansion and saving as queued background intents, and reports each
 * outcome through local broadcasts. Each step also records a PlaylistStatus, both in a field and
 * in shared preferences. A load reads a file through a PlaylistLoader, rejects it when its age
 * falls outside a window, and stores it as the static current playlist. An expand needs that
 * current playlist, from a load or setCurrentPlaylist, rebuilds it from four string-array
 * resources through a PlaylistExpander, replaces it and can then save it. Cancel requests are
 * caught in onStartCommand before queueing and set flags that the later checks read, while other
 * components poll progress through the static status queries, which read the stored preference.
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
 * As an IntentService it handles intents one at a time on one worker thread, while onStartCommand
 * and onDestroy run on the main thread, which is why the fields both sides touch are volatile.
 */
public class Audioplayer_1581616408_ee1b28805d_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616408_ee1b28805d.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them, and each one
	 * carries CATEGORY_DEFAULT.
	 */
	static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.sampledev.lagu_rohani_terbaru.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Defaults to one day when absent; zero or a negative value turns off the age check in
     * loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name(), so receivers can rebuild the value with valueOf.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * The preference file outlives any service instance, so getStatus still reports the last
     * recorded state after the service stops.
     */
    private static final String SHARED_PREFS_NAME = "com.sampledev.lagu_rohani_terbaru.Audioplayer_1581616408_ee1b28805d.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each expand, and fileLoader by each load and save; onStartCommand and onDestroy
     * cancel whichever object is current.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Set by a cancel request and never reset in this class, so every later load or expand in the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it persists between service instances; successful loads and expands replace it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Mirrors the stored status; broadcasts read this field for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000.
     */
    private static final long MILLISECONDS_IN_A_DAY = 86400000L;
    
    public static String getActionPrefix(){return ACTION_PREFIX;}
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1581616408_ee1b28805d_PlaylistManager(){
        super("Audioplayer_1581616408_ee1b28805d_PlaylistManager");
    }

    /**
     * Dispatches on the action; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Falls back to one day when the extra is missing.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_A_DAY);
            	
            	Playlist playlist = null;
            	// A null or empty filename skips loading and reports ERROR_LOADING.
            	if(filename != null && !"".equals(filename)){
            		playlist = loadPlaylist(filename, maxAgeMillisecs);
            		
                
            		// A cancel seen through the flag or either worker object turns the outcome
            		// into CANCELLED_LOADING, even when a playlist was read.
            		if(!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())){
            			if(playlist != null){
            				if(playlist != null){
            					final Intent playlistLoadedIntent = new Intent();
            					playlistLoadedIntent.setAction(PLAYLIST_LOADED);
            					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            					// Only a successful load that was not cancelled replaces the
            					// current playlist.
            					currentPlaylist = playlist;
            					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            					broadcastManager.sendBroadcast(playlistLoadedIntent);
            				}
            			}
            			else{
            				// A null playlist here leaves status at STALE, NOT_FOUND or
            				// ERROR_LOADING, as set inside loadPlaylist.
            				final Intent playlistNotLoadedIntent = new Intent();
            				playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
            				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            			}
            		}
            		else{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            	}
            	else{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	
            	// Read once into a local, so the checks and the expansion work on the same
            	// playlist.
            	final Playlist playlist = currentPlaylist;
            	// With nothing loaded or set, this reports ERROR_EXPANDING with neither a filename
            	// nor an id.
            	if(playlist == null){
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = playlist.id;
            	
                // Callers must supply all four string-array ids; any that are absent default to 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test and is rejected later by savePlaylist,
                // which then reports ERROR_SAVING after EXPANDED.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
                Playlist expandedPlaylist = null;
                // Expand the list
                if(cancelled){
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    				return;
                }
                else if(playlist != null){
	                final Resources res = getResources();
	                if (res != null) {
			    		// Stored in the field so a cancel can reach this run; author and image are
			    		// copied over because only id and name go to the constructor.
			    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			    		if(expander != null){
		    	    		String[] files = res.getStringArray(filesResId);
		    	    		String[] titles = res.getStringArray(titlesResId);
		    	    		String[] descriptions = res.getStringArray(descriptionsResId);
		    	    		String[] trackTypes = res.getStringArray(trackTypesResId);
		    	    		expander.author = playlist.author;
		    	    		expander.image = playlist.image;
		    	    		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
			    		}
	                }
                }
                // Checked after expanding, so a cancel that arrives during expansion discards the
                // result instead of publishing it.
                if(expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
                }
                else{
		    		if(expandedPlaylist != null){
		    			setStatus(PlaylistStatus.EXPANDED);
                        // The listener is given the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null){
	    					final Intent playlistExpandedIntent = new Intent();
	    					playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
	    					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The expanded playlist replaces the loaded one, so a later SAVE
	    					// writes the expanded version.
	    					currentPlaylist = expandedPlaylist;
	    					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    					broadcastManager.sendBroadcast(playlistExpandedIntent);
	    				}
	    				// Saving comes after the expanded broadcast, so receivers get
	    				// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
	    				if(save){
	    					savePlaylist(expandedPlaylist, filename);
	    				}
		    		}
		    		else{
		    			// Reached when resources are unavailable or getPlaylist returned null.
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
		    		}
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVING is set before savePlaylist checks its inputs, so a null current playlist
            	// or an empty filename goes straight to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = getCurrentPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
    	final String action = intent != null ? intent.getAction() : null;
    	if(intent != null && ACTION_CANCEL.equals(action)){
    		cancelled = true;
    		// The loader is cancelled by setting its state directly, the expander through
    		// cancel().
    		if(fileLoader != null)
    			fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    		if(expander != null)
    			expander.cancel();
    		stopSelf();
    	}
    	// The cancel intent is still passed on and queued, and later reaches the empty branch in
    	// onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override 
    public void onCreate(){
    	super.onCreate();
        // Every broadcast goes through this manager, so onCreate must run before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override 
    public void onDestroy(){
    	// A loader that is saving is left to finish, so stopping does not cut off a write; loading
    	// and expanding are cancelled.
    	if(status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending()))
    		fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	if(expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
    	super.onDestroy();
    }
    
	/**
	 * Max age 0 turns off the age check, so any file that loads is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename){
		final Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1581616408_ee1b28805d_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
    /**
     * On success it reports SAVED and PLAYLIST_SAVED and returns early; a null playlist, null or
     * empty filename, or IOException falls through to ERROR_SAVING and an error broadcast with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename){
    	if(playlist != null && filename != null && !"".equals(filename)){
    		setStatus(PlaylistStatus.SAVING);
    		// Save the playlist to the given file
    		fileLoader = new Playlist.PlaylistLoader(playlist);
    		if(fileLoader != null){
                try {
					fileLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(filename);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    private void broadcastSaved(String filename){
    	final Intent playlistSavedIntent = new Intent();
    	playlistSavedIntent.setAction(PLAYLIST_SAVED);
    	playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(playlistSavedIntent);
    }
    
    /* FOR LOADING */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
    	// Returns a playlist only when the loader neither failed nor was cancelled and the file's
    	// age is in range; otherwise it returns null with the status explaining why.
    	Playlist playlist = null;
    	
    	fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            // Load the playlist
            try {
            	// The time is taken before loading, so age is measured from the start of the load.
            	final long now = System.currentTimeMillis();
			
            	fileLoader.load(this, filename);
			
            	// If loading was cancelled then return null
            	if(!fileLoader.isCancelled() && !fileLoader.hasFailed()){
            		final long age = now - fileLoader.lastModified;
            		// If loading was successful but now is earlier than the file's creation date, or the file is too old, then return null
            		if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)){
            			setStatus(PlaylistStatus.STALE);
            		}
            		else{
            			playlist = fileLoader.toPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
            		
            			// Listeners are told here, before the caller checks for cancellation, so
            			// they can receive a playlist that is then reported as cancelled.
            			AudioService.onPlaylistLoaded(playlist);
            		}
            	}
            	else if(fileLoader.hasFailed()){
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            } catch (FileNotFoundException fnfe) {
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlist;
    }
    
    /**
     * Works from any component with a Context, even while no service instance exists, and returns
     * UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper){
    	final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(Audioplayer_1581616408_ee1b28805d_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    	return sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_STATUS) ? PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_STATUS, defaultStatus.name())) : defaultStatus;
    }
    static boolean isExpanding(ContextWrapper contextWrapper){
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    

    /**
     * commit writes synchronously, so each status is stored before the next step, and getStatus
     * callers see the changes in order.
     */
    private void setStatus(PlaylistStatus status){
    	this.status = status;
    	putStatus(SHARED_PREFS_STATUS, status);
    }
    private void putStatus(String key, PlaylistStatus value){
		final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPrefs != null){
			final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if(sharedPrefsEditor != null){
			    sharedPrefsEditor.putString(key, value.name());
			    sharedPrefsEditor.commit();
			}
		}
    }
	
    /**
     * The status name lets receivers tell a cancellation from a failure; filename and playlist id
     * are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId){
    	final Intent errorIntent = new Intent();
    	errorIntent.setAction(ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null)
    		errorIntent.putExtra(EXTRA_FILENAME, filename);
    	if(playlistId != null)
    		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(errorIntent);
    }
    
    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }
    
    /**
     * Lets callers supply the playlist that an expand will work on without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
    }
}
