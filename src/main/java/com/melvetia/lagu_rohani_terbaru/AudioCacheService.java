/*
 * Keeps the current in-memory map of audio cache entries for the player and coordinates the
 * separate services that download audio files and that save, load and update cache files. Clients
 * call it through a bound ServiceBinder or send start intents to onStartCommand; the service then
 * starts FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. It learns their
 * outcomes through four local broadcast receivers registered in onCreate. Those receivers update
 * entry statuses, the pending-download set, the foreground counter and the saving, loading and
 * queued file names, then rebroadcast results under the AudioCache actions. A static registry maps
 * file names to map instances, and change and save timestamps decide whether a save is needed.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService runs in the background and hosts an AudioCacheMap instance.
 * 
 * Clients can use the AudioCacheApi interface to communicate with the service 
 * and call its methods. Clients can obtain an implementation of AudioCacheApi
 * by binding to the service.
 * 
 * The AudioCacheService maintains one 'current' AudioCacheMap, which should be the
 * one currently being used by the player and which needs to be active in memory.
 */

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file the current map belongs to; empty until a file is chosen. It is the
     * target of saveIfChanged and is sent as AUDIO_CACHE_FILENAME with every download and cancel
     * request, so downloader results can be matched back to the map that asked for them.
     */
    private String currentFilename = "";
    /**
     * File waiting to be loaded once the running save ends; each saver outcome loads it and clears
     * it, and loadFile clears it when it starts that same file, so it is never loaded twice.
     */
    private String queuedFilename = "";
    /**
     * File whose save has been started and not yet reported; null until onCreate sets it to empty.
     * startSaver drops a second save of the same name, and saver broadcasts for any other name are
     * ignored.
     */
    private String savingFilename;
    /**
     * File whose load has been started and not yet reported. loadFile will not start a second load
     * of this name, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts act only when
     * their name matches it.
     */
    private String loadingFilename;
    /**
     * Relays eviction results of whichever map is current: a deleted file produces a DELETED
     * broadcast with key and path, a failed deletion an ERROR broadcast carrying the formatted
     * unable_to_delete_file message. Every map made current is given this listener.
     */
    private AudioCacheMap.EvictionListener mapListener
        = new AudioCacheMap.EvictionListener() {
            @Override
            public void onEvicted(String from, String path, boolean deleted) {
                if (deleted) {
                    broadcastDeleted(from, path);
                } else {
                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
    /**
     * The current map. onDestroy sets it to null, which is why every public accessor and setter
     * checks it before use.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
    /**
     * Makes filePath the current map. A map already in the registry is reused and gets this
     * service's listeners. If switchOnly is set and it differs from the current map, entries of
     * the current map are merged into it first. With no registered map, a fresh map (holding those
     * entries when switchOnly is set) is registered and an asynchronous load is started; LOADED
     * later swaps in the loaded map.
     */
    private void setCurrentFile(String filePath, boolean switchOnly)
    {
        AudioCacheMap map = getCacheMap(filePath);
        if (map == null) {
            // The outgoing map is kept so its entries can be passed to the fresh map when only
            // switching.
            AudioCacheMap held = cache;
            cache = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
            if (switchOnly && held != null)
                cache.mergeFrom(held);
            cache.statusListener = statusListener;
            // Registering the fresh map before the load starts means a repeated setCurrentFile for
            // the same path finds and reuses it instead of creating another map and starting
            // another load.
            registerCacheMap(filePath, cache);
            loadFile(filePath);
        } else {
            map.evictionListener = mapListener;
            map.statusListener = statusListener;
            // The map != cache check stops a map from being merged into itself, e.g. when the
            // loader's LOADED broadcast for the current file finds the map that is already current
            // in the registry.
            if(switchOnly && cache != null && map != cache)
                map.mergeFrom(cache);
            cache = map;
        }
        // Set in both branches, after the map swap, so later saves and downloader matching refer
        // to filePath.
        currentFilename = filePath;
    }

    /**
     * Capacity given to every map this service creates, in the field initializer, setCurrentFile
     * and onCreate; getDefaultCapacity exposes it to other classes in the package.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Single optional external listener; setStatusListener replaces any previous one, and
     * statusListener forwards each change to it after broadcasting.
     */
    private AudioCacheApi.StatusListener listener;

    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Set when the saver reports SAVED for the file in savingFilename. hasUnsavedChanges compares
     * it with lastChangeTime: a change at 1000 ms after a save at 900 ms counts as unsaved, and a
     * save confirmed at 1200 ms clears that until the next change.
     */
    private long lastSaveTime;
    /**
     * Set by every status change reported by the current map and by a completed load or merge.
     */
    private long lastChangeTime;
    /**
     * Installed on each map made current; it stamps lastChangeTime, broadcasts STATUS_CHANGE with
     * the status name, then calls the external listener if one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String accessKey, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(accessKey, status);
            if (listener != null) {
                listener.onStatusChanged(accessKey, status);
            }
        }
    };

    /**
     * Static, so it outlives service instances in the process; created lazily by registerCacheMap.
     * ConcurrentHashMap allows concurrent reads and writes without external locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads this service tracks. Created on first add and reset to null when emptied,
     * so null means none pending. As a set it holds each key once, even though a key is added both
     * when the download starts and on DOWNLOADING.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of outstanding foreground requests; each startForegroundNotification adds one and
     * decrementForeground removes one, never going below zero.
     */
    private int foregroundCount;

    /**
     * Read accessors delegate to the current map and fall back to a neutral value ("" , false or
     * CacheItem.empty()) once onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String accessKey) {
        if (cache != null) {
            return cache.getItem(accessKey);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isLoaded(String filePath) {
        if (cache != null) {
            return cache.isLoaded(filePath);
        }
        return false;
    }

    public final boolean isCached(String from) {
        if (cache != null) {
            return cache.isCached(from);
        }
        return false;
    }

    public final String getFilePath(String from) {
        if (cache != null) {
            return cache.getFilePath(from);
        }
        return "";
    }

    public final String getTempPath(String from) {
        if (cache != null) {
            return cache.getTempPath(from);
        }
        return "";
    }

    /**
     * Writes go to the current map only; with no map they are dropped without any error.
     */
    public final void setEntryStatus(String accessKey, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(accessKey, status);
        }
    }

    public final void setEntryPriority(String accessKey, int priority) {
        if (cache != null) {
            cache.setPriority(accessKey, priority);
        }
    }

    public final void setEntryPriorityStatus(String accessKey, int priority, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setPriorityStatus(accessKey, priority, status);
        }
    }

    public final void setEntryFlag(String accessKey, boolean flag) {
        if (cache != null) {
            cache.setFlag(accessKey, flag);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this instance is created for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }
    
    /**
     * Each call reposts the notification under the same id, so the foreground state shows one
     * notification however many downloads hold it; every call needs exactly one later
     * decrementForeground.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * When the last holder releases, pending changes are handed to the saver before leaving the
     * foreground, and stopForeground(true) also removes the notification. Clamping to zero absorbs
     * extra decrements instead of going negative.
     */
    private void decrementForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager delivers only within this process; all receivers and broadcasts of
        // this service use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on; the id "audio_cache" must match the one
        // in getNotificationBuilder. Low importance with lights, vibration and badge off keeps
        // progress updates quiet, and VISIBILITY_SECRET hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally leaves a map here; a new one is made only if it is
        // missing or is the shared AudioCacheMap.EMPTY instance. statusListener is attached here
        // because the initializer does not attach it.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
        cache.statusListener = statusListener;

        // Each receiver is created and registered at most once per instance; this one listens for
        // all five FileDownloader outcome actions.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvetia.lagu_rohani_terbaru.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melvetia.lagu_rohani_terbaru.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melvetia.lagu_rohani_terbaru.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melvetia.lagu_rohani_terbaru.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melvetia.lagu_rohani_terbaru.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // savingFilename is reset to empty here so the first startSaver call for any file is not
        // blocked.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvetia.lagu_rohani_terbaru.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melvetia.lagu_rohani_terbaru.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melvetia.lagu_rohani_terbaru.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        // loadingFilename is reset to empty here so the first loadFile call for any file is not
        // blocked.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvetia.lagu_rohani_terbaru.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melvetia.lagu_rohani_terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melvetia.lagu_rohani_terbaru.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melvetia.lagu_rohani_terbaru.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // The updater's SAVED action reports a finished download recorded into a cache file other
        // than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melvetia.lagu_rohani_terbaru.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melvetia.lagu_rohani_terbaru.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melvetia.lagu_rohani_terbaru.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no broadcast touches the map while it is torn down;
        // then unsaved changes go to the saver, and the map's listeners are cleared so a map still
        // held in the static registry no longer calls into this service.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    private void saveIfChanged()
    {
        // Nothing is saved unless something changed since the last confirmed save; startSaver
        // ignores an empty currentFilename.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * A null map removes the entry and any other map replaces the previous one under that name; a
     * null or empty filename leaves the registry untouched.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Null for a null or empty name, before any map was ever registered, or for an unknown
        // name.
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Stores a true flag under "notfound_" plus the filename in the private preferences named by
     * TAG; isMarkedNotFound reads it, and mergeAndDeleteCache then skips that file on every later
     * call.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean(PREFIX_NOT_FOUND + filename, true);
                        editor.apply();
                    }
                }
            }
        }
    }
    
    /**
     * The map is registered under filePath before the saver starts, so getCacheMap(filePath)
     * returns it while the save runs. ContextCompat starts a foreground service on Android O and
     * later and a plain service before. A new save for another file replaces savingFilename, so
     * the earlier save's outcome broadcast is then ignored.
     */
    private void startSaver(String filePath, AudioCacheMap map) {
        if (filePath != null && filePath.length() > 0 && map != null) {
            if (!filePath.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filePath, map);
                intent.putExtra(EXTRA_FILENAME, filePath);
                savingFilename = filePath;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Asks the loader to read another cache file in merge-and-delete mode; the current file and
     * files flagged not found are skipped. filename must not be null, since its length is read
     * first.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(filename) && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    private void saveCache(String filePath) {
        // Always saves the current map, whatever filePath names; switchFile relies on calling this
        // before the map is replaced.
        startSaver(filePath, cache);
    }

    private boolean isMarkedNotFound(String filePath) {
        // An empty path reads as not marked, without touching preferences.
        if (filePath.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(PREFIX_NOT_FOUND + filePath, false);
            }
        }
        return false;
    }

    /**
     * Returns true if the download was started, is already pending or the file is already cached.
     * Returns false for an empty key, no cache map or no network. The foreground notification is
     * started before these checks, and released again when no download is started.
     */
    public final boolean downloadFile(String from, boolean deleteIfCached, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending key returns before the notification is started, so it adds no second
        // foreground count.
        if (isPendingDownload(from)) {
            return true;
        }
        
        // The count is raised before any check, so each early return below must release it once to
        // stay balanced.
        startForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build());

        if (cache == null || from == null || from.length() <= 0) {
            decrementForeground();
            return false;
        }
        
        // With deleteIfCached false, a cached entry whose file still exists is set READY and
        // reported with ALREADY_IN_CACHE; if the file has vanished, the code falls through and
        // downloads it again.
        if (!deleteIfCached && cache.isCached(from)) {
            String path = cache.getFilePath(from);
            if (new File(path).exists()) {
                cache.setStatus(from, CacheItem.CacheItemStatus.READY);
                broadcastAlreadyInCache(from, path);
                decrementForeground();
                return true;
            }
        }
        
        if (!NetworkUtils.isOnline()) {
            decrementForeground();
            return false;
        }

        // QUEUED is one of the two statuses cancelDownload accepts, so the download can be
        // cancelled from here on.
        cache.setStatus(from, CacheItem.CacheItemStatus.QUEUED);

        // The mkdirs result is not checked; an existing directory is fine.
        new File(cache.getDirectory()).mkdirs();
        String tempPath = cache.createTempPath(from);
        cache.setTempPath(from, tempPath);
        
        // The downloader receives the entry's final file path as target; the temp path is only
        // stored on the entry.
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(from));
        intent.putExtra("com.melvetia.lagu_rohani_terbaru.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.melvetia.lagu_rohani_terbaru.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver compares this AUDIO_CACHE_FILENAME extra in the downloader's
        // broadcasts with currentFilename to decide whether a result belongs to the current map.
        intent.putExtra("com.melvetia.lagu_rohani_terbaru.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.melvetia.lagu_rohani_terbaru.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.melvetia.lagu_rohani_terbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // OVERWRITE is always sent as false here, even when deleteIfCached is true.
        intent.putExtra("com.melvetia.lagu_rohani_terbaru.extra.OVERWRITE", false);
        // The downloader is asked to accept audio types and to reject responses typed text/html.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.melvetia.lagu_rohani_terbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        
        // The foreground count taken above stays held until a DOWNLOADED, CANCELLED or ERROR
        // broadcast, or the updater's outcome, removes this key.
        addPendingDownload(from);

        return true;
    }

    // returns false when offline or when the item is not cached
    public final boolean deleteCache(final String from) {
        // Also false with no current map or an empty key. True is returned once deletion is
        // started, or when the entry has no file, before any deletion result is known; a null or
        // empty path returns true with nothing changed.
        if (cache == null || from == null || from.length() <= 0 ||
            !NetworkUtils.isOnline() ||
            !cache.isCached(from)) {
             return false;
        }
    
        final String path = cache.getFilePath(from);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // On success the entry is unflagged, set READY and DELETED is broadcast; on
                // failure only an ERROR broadcast with the unable_to_delete_file message is sent
                // and the entry keeps its flag.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            cache.setFlag(from, false);
                            cache.setStatus(from, CacheItem.CacheItemStatus.READY);
                            broadcastDeleted(from, path);
                        } else {
                            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // A file already gone needs no deletion task, so the entry is reset directly and
                // no DELETED broadcast is sent.
                cache.setFlag(from, false);
                cache.setStatus(from, CacheItem.CacheItemStatus.READY);
            }
        }
        return true;
    }

    final void loadFile(String filePath) {
        // Empty paths and the file already loading are ignored. Clearing queuedFilename when it
        // names this file stops the saver receiver from loading it a second time.
        if (filePath != null && filePath.length() > 0 && !filePath.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filePath);
            loadingFilename = filePath;
            startService(intent);
            if (filePath.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * filePath must not be null. Switching to the current file does nothing. With no current file
     * yet, setCurrentFile(filePath, true) carries entries gathered so far into the new file's map.
     * Otherwise the current map is registered and saved under its old name before
     * setCurrentFile(filePath, false) replaces it without merging; e.g. switching from "a" to "b"
     * saves the map as "a", then reuses or loads "b". This order matters because saveCache always
     * saves whatever map is current.
     */
    public final void switchFile(String filePath) {
        if (filePath.length() > 0) {
            if (cache != null) {
                if (!filePath.equals(currentFilename)) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        registerCacheMap(currentFilename, cache);
                        saveCache(currentFilename);
                    } else {
                        setCurrentFile(filePath, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            setCurrentFile(filePath, false);
        }
    }

    final boolean isPendingDownload(String from) {
        // False for a null key or when nothing is pending.
        if (pendingDownloads != null) {
            return from != null && pendingDownloads.contains(from);
        }
        return false;
    }

    private void addPendingDownload(String from) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(from);
    }

    private void removePendingDownload(String from) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(from);
            // Dropping the emptied set back to null is what isPendingDownload treats as nothing
            // pending.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    public final boolean download(String from) {
        // A plain download: keeps a cached copy, no autoplay.
        return downloadFile(from, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries lead to a CANCEL request to FileDownloader. Pending state
     * and the foreground count are not released here but when the downloader's CANCELLED broadcast
     * arrives.
     */
    public final void cancelDownload(String from) {
        if (cache != null) {
            if (from != null && from.length() > 0) {
                CacheItem.CacheItemStatus status = cache.getStatus(from);
                if (status == CacheItem.CacheItemStatus.QUEUED ||
                    status == CacheItem.CacheItemStatus.DOWNLOADING) {
                    
                    Intent cancelIntent = new Intent("com.melvetia.lagu_rohani_terbaru.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra(EXTRA_FROM_URI, from);
                    cancelIntent.putExtra("com.melvetia.lagu_rohani_terbaru.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.melvetia.lagu_rohani_terbaru.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Handles outcomes of AudioCacheUpdater, which FileDownloaderReceiver starts to record a
     * download in a cache file other than the current one. Each outcome releases the foreground
     * count only if its key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvetia.lagu_rohani_terbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.melvetia.lagu_rohani_terbaru.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.melvetia.lagu_rohani_terbaru.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.melvetia.lagu_rohani_terbaru.extra.AUTOPLAY", false);
                    // Autoplay fires only when requested and a PendingIntent came with it; one
                    // already cancelled is skipped without error.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.melvetia.lagu_rohani_terbaru.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way; only a pending key releases the
                    // foreground count, so it is released once per tracked download.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        decrementForeground();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.melvetia.lagu_rohani_terbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.melvetia.lagu_rohani_terbaru.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementForeground();
                    }
                }
            }
            else if ("com.melvetia.lagu_rohani_terbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.melvetia.lagu_rohani_terbaru.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader outcomes. A result is applied to the current map when it was
     * requested for the current file or when the current map already has the key loaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.melvetia.lagu_rohani_terbaru.extra.AUDIO_CACHE_FILENAME");
            // True only when the echoed file name equals currentFilename; e.g. a download started
            // while "a" was current and finished after switching to "b" gives false.
            boolean isCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("com.melvetia.lagu_rohani_terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    // DOWNLOADING adds the key to the pending set without raising the foreground
                    // count; the count taken in downloadFile covers it.
                    if (isCurrentCache || cache.isLoaded(from)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setStatus(from, CacheItem.CacheItemStatus.DOWNLOADING);
                        
                        addPendingDownload(from);

                        broadcastDownloading(from, path);
                    }
                }
            }
            if ("com.melvetia.lagu_rohani_terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || cache.isLoaded(from)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // The flag marks the entry as having its file on disk; DOWNLOADED is its
                        // new status.
                        cache.setFlag(from, true);
                        cache.setStatus(from, CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.melvetia.lagu_rohani_terbaru.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melvetia.lagu_rohani_terbaru.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // Read before the key is removed; for the current file the count is
                        // released even when the key is no longer pending.
                        boolean wasPendingDownload = isCurrentCache || isPendingDownload(from);

                        removePendingDownload(from);

                        broadcastDownloaded(from, path);

                        if (wasPendingDownload) {
                            decrementForeground();
                        }
                    }

                    // A result for another cache file is also handed to AudioCacheUpdater with all
                    // original extras plus file name, key and path, so that file records the
                    // download; in the example above, "a" is updated even when "b" also had the
                    // key and was updated directly.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // the download belongs to another cache file, so let the updater record it there
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                            from != null && from.length() > 0 &&
                            path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.melvetia.lagu_rohani_terbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.melvetia.lagu_rohani_terbaru.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.melvetia.lagu_rohani_terbaru.extra.KEY", from);
                            updateIntent.putExtra("com.melvetia.lagu_rohani_terbaru.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.melvetia.lagu_rohani_terbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || cache.isLoaded(from)) {
                        long progress = intent.getLongExtra("com.melvetia.lagu_rohani_terbaru.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.melvetia.lagu_rohani_terbaru.extra.TOTAL_BYTES", 0);

                        // The notification text is the path after its last '/' or, failing that,
                        // its last '\\': "/music/cache/song.mp3" shows "song.mp3", and a path
                        // without separators is shown whole.
                        String filename = "";
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (path != null) {
                            int separator = path.lastIndexOf('/');
                            if (separator < 0)
                                separator = path.lastIndexOf('\\');
                            if (separator >= 0) {
                                filename = path.substring(separator + 1);
                            } else {
                                filename = path;
                            }
                        }

                        // The shared builder is reposted under the foreground notification's id,
                        // so the progress bar replaces the existing notification instead of adding
                        // one; byte counts are narrowed to int for setProgress.
                        Notification notification = getNotificationBuilder()
                                            .setContentText(filename)
                                            .setProgress((int)total, (int)progress, false)
                                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.melvetia.lagu_rohani_terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || cache.isLoaded(from)) {
                        // A cancelled entry becomes CANCELLED; the foreground count is released
                        // for the current file or a pending key.
                        cache.setStatus(from, CacheItem.CacheItemStatus.CANCELLED);
                        if (isCurrentCache || isPendingDownload(from)) {
                            removePendingDownload(from);
                            decrementForeground();
                        }
                    }
                }
            }
            else if ("com.melvetia.lagu_rohani_terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || cache.isLoaded(from)) {
                        // A message from the downloader goes out in the EXTRA_FILE field of an
                        // ERROR broadcast; without one, an ERROR with an empty EXTRA_FILE is sent.
                        cache.setStatus(from, CacheItem.CacheItemStatus.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(message);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPendingDownload(from)) {
                            removePendingDownload(from);
                            decrementForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on outcomes for savingFilename. SAVED alone stamps lastSaveTime and broadcasts
     * SAVED; all three outcomes clear savingFilename and start any queued load, so a queued load
     * waits until the save ends, however it ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver () {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvetia.lagu_rohani_terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.melvetia.lagu_rohani_terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.melvetia.lagu_rohani_terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes, both for switching the current file and for
     * merge-and-delete requests from mergeAndDeleteCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvetia.lagu_rohani_terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete is applied only when filename is not the current file and a
                    // map is registered under filename; otherwise nothing changes and nothing is
                    // broadcast.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap map = getCacheMap(filename);
                                if (map != null) {
                                    if (map != null) {
                                        map.evictionListener = mapListener;
                                        map.statusListener = statusListener;
                                        if(map != cache && cache != null)
                                            map.mergeFrom(cache);
                                        // The loaded map becomes current after receiving the
                                        // current map's entries through mergeFrom, and is
                                        // registered under currentFilename, so it is later saved
                                        // under the current name.
                                        cache = map;
                                        registerCacheMap(currentFilename, cache);
                                    }
                                    // The other cache file is deleted from the app's private files
                                    // directory with the result ignored, flagged not found so it
                                    // is never requested again, and dropped from the registry.
                                    File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if(file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleteResult(boolean success) {
                                            }
                                        }).execute(path);
                                    }
                                    markNotFound(AudioCacheService.this, filename);
                                    if( filename != null && filename.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged result to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only for the file that is still current; a load
                        // for a file switched away from is ignored. setCurrentFile(filename, true)
                        // picks up the registered map and passes the current entries into it.
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.melvetia.lagu_rohani_terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in progress is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.melvetia.lagu_rohani_terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge-and-delete mode a missing file is flagged so later mergeAndDeleteCache
                // calls skip it; in normal mode it is reported as an error for the active load.
                if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if(filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.melvetia.lagu_rohani_terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors of merge-and-delete loads are dropped without flagging the file, so the
                // merge can be requested again.
                if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if(filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    final static String EXTRA_ERROR_MESSAGE = "com.melvetia.lagu_rohani_terbaru.extra.ERROR_MESSAGE";
    /**
     * Carries the entry key in STATUS_CHANGE broadcasts, the file name or key in two-argument
     * error broadcasts, but the message itself in one-argument error broadcasts.
     */
    final static String EXTRA_FILE = "com.melvetia.lagu_rohani_terbaru.extra.FILE";
    final static String BROADCAST_STATUS_CHANGE =
        "com.melvetia.lagu_rohani_terbaru.AudioCache.broadcast.STATUS_CHANGE";
    final static String EXTRA_STATUS = "com.melvetia.lagu_rohani_terbaru.extra.STATUS";
    final static String BROADCAST_LOADED =
        "com.melvetia.lagu_rohani_terbaru.AudioCache.broadcast.LOADED";
    final static String BROADCAST_SAVED =
        "com.melvetia.lagu_rohani_terbaru.AudioCache.broadcast.SAVED";
    final static String BROADCAST_DELETED =
        "com.melvetia.lagu_rohani_terbaru.AudioCache.broadcast.DELETED";
    final static String BROADCAST_CANCELLED =
        "com.melvetia.lagu_rohani_terbaru.AudioCache.broadcast.CANCELLED";
    final static String BROADCAST_DOWNLOADING =
        "com.melvetia.lagu_rohani_terbaru.AudioCache.broadcast.DOWNLOADING";
    final static String BROADCAST_DOWNLOADED =
        "com.melvetia.lagu_rohani_terbaru.AudioCache.broadcast.DOWNLOADED";
    final static String BROADCAST_ALREADY_IN_CACHE =
        "com.melvetia.lagu_rohani_terbaru.AudioCache.broadcast.ALREADY_IN_CACHE";
    final static String BROADCAST_ERROR =
        "com.melvetia.lagu_rohani_terbaru.AudioCache.broadcast.ERROR";
    final static String EXTRA_FROM_URI = "com.melvetia.lagu_rohani_terbaru.extra.FROM_URI";
    final static String EXTRA_TO_PATH = "com.melvetia.lagu_rohani_terbaru.extra.TO_PATH";

    /**
     * Also the name of the private preferences file that holds the not-found flags.
     */
    private final static String TAG = AudioCacheService.class.getSimpleName();
    private final static String PREFIX_NOT_FOUND = "notfound_";

    /**
     * Sent with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError () {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Unlike the two-argument form, the message is placed in EXTRA_FILE, not EXTRA_ERROR_MESSAGE.
     */
    private void broadcastErrorMessage (String errorMessage) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILE, errorMessage);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastErrorMessage (String filename, String errorMessage) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        statusIntent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastLoaded (String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_LOADED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastCancelled (String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_CANCELLED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastDownloading (String from, String to) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_DOWNLOADING);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FROM_URI, from);
        statusIntent.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastDownloaded (String from, String to) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_DOWNLOADED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FROM_URI, from);
        statusIntent.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastAlreadyInCache (String from, String path) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FROM_URI, from);
        statusIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastStatusChange (String from, CacheItem.CacheItemStatus status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_STATUS_CHANGE);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, which CacheItemStatus.valueOf turns back into the
        // value.
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        statusIntent.putExtra(EXTRA_FILE, from);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastSaved (String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastDeleted(String from, String path) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_DELETED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FROM_URI, from);
        statusIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    // Public constants
    public final static String ACTION_DOWNLOAD = "com.melvetia.lagu_rohani_terbaru.AudioCache.action.DOWNLOAD";
    /**
     * Actions handled by onStartCommand; ACTION_START only starts the service and ACTION_SET_ITEM
     * has no effect.
     */
    public final static String ACTION_LOAD_CACHE = "com.melvetia.lagu_rohani_terbaru.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SAVE_CACHE = "com.melvetia.lagu_rohani_terbaru.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_SET_ITEM = "com.melvetia.lagu_rohani_terbaru.AudioCache.action.SET_ITEM";
    public final static String ACTION_DELETE = "com.melvetia.lagu_rohani_terbaru.AudioCache.action.DELETE";
    public final static String ACTION_START =  "com.melvetia.lagu_rohani_terbaru.AudioCache.action.START";

    public final static String EXTRA_FILENAME = "com.melvetia.lagu_rohani_terbaru.extra.FILENAME";
    /**
     * With this set, ACTION_SAVE_CACHE saves only when hasUnsavedChanges is true.
     */
    public final static String EXTRA_ONLY_IF_CHANGED = "com.melvetia.lagu_rohani_terbaru.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_MERGE_AND_DELETE = "com.melvetia.lagu_rohani_terbaru.extra.MERGE_AND_DELETE";

	private NotificationCompat.Builder getNotificationBuilder() {
	    
	    // One builder is created lazily and shared by the foreground start and every progress
	    // update; each caller sets its own content text before building. Ongoing and
	    // only-alert-once keep it in place without repeated alerts.
	    if (notificationBuilder == null) {
	        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
	            .setContentTitle(getString(R.string.status_downloading))
	            .setCategory(NotificationCompat.CATEGORY_SERVICE)
	            .setSmallIcon(android.R.drawable.stat_sys_download)
	            .setTicker("")
	            .setOnlyAlertOnce(true)
	            .setOngoing(true)
	            .setShowWhen(false);
	    }
	    return notificationBuilder;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {

        // The intent and its action must not be null, since the action is compared directly.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Without a file name the current file is used; if both are empty, startSaver ignores
            // the request. Whatever name is used, the current map is what gets saved.
            String filePath = intent.getStringExtra(EXTRA_FILENAME);
            if(filePath == null || filePath.length() == 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filePath = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if(!onlyIfChanged || hasUnsavedChanges())
                saveCache(filePath);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback to the current file; loadFile ignores an empty name and a file already
            // loading.
            String filePath = intent.getStringExtra(EXTRA_FILENAME);
            if(filePath == null || filePath.length() == 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filePath = currentFilename;
                }
            }
            loadFile(filePath);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            // OVERWRITE here becomes deleteIfCached, so a cached copy is downloaded again.
            boolean deleteIfCached = intent.getBooleanExtra("com.melvetia.lagu_rohani_terbaru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melvetia.lagu_rohani_terbaru.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melvetia.lagu_rohani_terbaru.extra.AUTOPLAY_INTENT");
            downloadFile(from, deleteIfCached, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // EXTRA_FROM_URI carries the entry key whose downloaded file is deleted.
            String filePath = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(filePath);
        }

        // START_NOT_STICKY lets the system leave the service stopped after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }
}
