package com.melvetia.lagu_rohani_terbaru;

/**
 * One entry of an AudioCacheMap: the state of a track's offline copy.
 */
public class CacheItem {
    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * A new item is READY, not in the cache, with empty paths.
     */
    public CacheItemStatus status = CacheItemStatus.READY;
    public int priority;
    /**
     * Set while the file is in the cache (downloaded and not deleted).
     */
    public boolean flag;
    public String filePath = "";
    public String tempPath = "";

    CacheItem() {}

    /**
     * Copies each field; since the paths are Strings, later changes to one item never reach the
     * other.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        priority = other.priority;
        flag = other.flag;
        filePath = other.filePath;
        tempPath = other.tempPath;
    }

    /**
     * The item of a key that the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
