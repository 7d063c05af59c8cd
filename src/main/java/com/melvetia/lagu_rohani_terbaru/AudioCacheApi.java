package com.melvetia.lagu_rohani_terbaru;

/**
 * What a client of AudioCacheService may call once it has bound to the service
 * (ServiceBinder.getService()). Keys are the tracks' URLs.
 */
public interface AudioCacheApi {
    /**
     * Told of every status change of an entry in the service's current cache map.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }

    /**
     * True when the current map holds an entry for the key, whatever its status.
     */
    boolean isLoaded(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    /**
     * Audioplayer reads status from the result directly, so this must not return null.
     */
    CacheItem getCacheItem(String key);

    boolean download(String from);

    void cancelDownload(String from);

    boolean deleteCache(String from);

    /**
     * Audioplayer passes the cache file's name, CACHE_FILENAME, not a path.
     */
    void switchFile(String filePath);

    void mergeAndDeleteCache(String filename);

    /**
     * The service's single optional listener; null removes it.
     */
    void setStatusListener(StatusListener listener);
}
