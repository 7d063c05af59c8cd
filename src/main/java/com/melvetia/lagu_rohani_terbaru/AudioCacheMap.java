package com.melvetia.lagu_rohani_terbaru;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the track's URL, in order of last use. Past its
 * capacity the least recently used entry is evicted: its file is deleted and the eviction listener
 * is told. The methods are synchronized because the saver and updater reach a map from their worker
 * threads; the listeners are called outside the lock, on the thread that made the change.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        /**
         * deleted is false only when the file existed and could not be deleted.
         */
        void onEvicted(String key, String path, boolean deleted);
    }

    /**
     * A map that holds nothing and ignores every change.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * read rejects any other number; change it whenever the layout of write changes.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Where the cached files live; the Application hands it over at start.
     */
    private static volatile String baseDirectory = "";

    /**
     * Read once into a local before each call, so a concurrent change can't null it between the
     * check and the call.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile EvictionListener evictionListener;

    private final int capacity;
    /**
     * Access order (the true argument): every get and put moves the key to the end, so iteration
     * starts at the least recently used entry. The getters count as a use too.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    static void setBaseDirectory(String directory) {
        baseDirectory = directory;
    }

    public String getDirectory() {
        return baseDirectory;
    }

    /**
     * The file of a key is named after the last segment of the URL, with the hash of the whole URL
     * before its extension so that equal names from other URLs do not meet:
     * "http://host/a/Song%201.mp3" gives "Song_1_" + 8 hex digits + ".mp3".
     */
    public String getFilePath(String key) {
        String name = key;
        // Query and fragment are cut before the last segment is taken, so ".../a.mp3?x=1#t" names
        // "a.mp3".
        int end = name.indexOf('?');
        if (end >= 0)
            name = name.substring(0, end);
        end = name.indexOf('#');
        if (end >= 0)
            name = name.substring(0, end);
        // Decoded first, then anything outside letters, digits, dot, underscore and hyphen becomes
        // "_": "Song%201" gives "Song_1".
        name = Uri.decode(name.substring(name.lastIndexOf('/') + 1)).replaceAll("[^A-Za-z0-9._-]", "_");
        String extension = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the name: ".mp3" has no extension.
        if (dot > 0) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        // Cut to 64 characters; the extension is kept apart and not counted.
        if (name.length() > 64)
            name = name.substring(0, 64);
        // A URL ending in "/" leaves an empty name.
        if (name.length() == 0)
            name = "audio";
        // %08x prints the hash as unsigned 32 bits, always 8 digits: a hash of -1 gives
        // "ffffffff". The hash covers the whole key, query included.
        return new File(getDirectory(), name + "_" + String.format("%08x", key.hashCode()) + extension).getPath();
    }

    /**
     * The path that a download of the key is written to until it is complete.
     */
    public String createTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    public void setTempPath(String key, String tempPath) {
        synchronized (this) {
            // Like every setter, this adds a missing entry, which may push the oldest one past
            // capacity.
            CacheItem item = getOrAdd(key);
            if (item != null)
                item.tempPath = tempPath;
        }
        // Eviction runs after the lock is released, since it deletes files and calls the listener.
        evictPastCapacity();
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    /**
     * A copy of the key's entry, or CacheItem.empty() when the map lacks it.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so callers can't change the entry behind the lock.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // A key the map lacks reads as READY.
        return item != null ? item.status : CacheItem.CacheItemStatus.READY;
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrAdd(key);
            // The listener is told even when the status did not change; only EMPTY and a null key
            // skip it.
            changed = item != null;
            if (changed)
                item.status = status;
        }
        evictPastCapacity();
        notifyStatus(changed, key, status);
    }

    public void setPriority(String key, int priority) {
        synchronized (this) {
            CacheItem item = getOrAdd(key);
            if (item != null)
                item.priority = priority;
        }
        evictPastCapacity();
    }

    public void setPriorityStatus(String key, int priority, CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrAdd(key);
            changed = item != null;
            if (changed) {
                item.priority = priority;
                item.status = status;
            }
        }
        evictPastCapacity();
        notifyStatus(changed, key, status);
    }

    public void setFlag(String key, boolean flag) {
        synchronized (this) {
            CacheItem item = getOrAdd(key);
            if (item != null)
                item.flag = flag;
        }
        evictPastCapacity();
    }

    /**
     * The map holds an entry for the key.
     */
    public synchronized boolean isLoaded(String key) {
        return items.containsKey(key);
    }

    /**
     * The key's file was downloaded and not deleted since.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    /**
     * Copies the entries of another map into this one; where both hold a key, the other map's
     * entry wins.
     */
    public void mergeFrom(AudioCacheMap map) {
        // EMPTY never takes entries, and a map needs no merge with itself.
        if (map == null || map == this || this == EMPTY)
            return;
        List<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock, which is released before this one is taken,
        // so the two locks are never held together and opposite merges can't deadlock.
        synchronized (map) {
            entries = new ArrayList<>(map.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = new CacheItem(entry.getValue());
                // The path is rebuilt from the key rather than copied.
                item.filePath = getFilePath(entry.getKey());
                // put on a key already present counts as a use and moves it to the most recent
                // end.
                items.put(entry.getKey(), item);
            }
        }
        evictPastCapacity();
    }

    /**
     * Writes the entries, least recently used first: key, status, priority and flag.
     */
    synchronized void write(OutputStream out) throws IOException {
        // Not closed, since that would close the caller's stream; the final flush empties the
        // buffer.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(FORMAT_VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF takes at most 65535 bytes of modified UTF-8; a longer key throws
            // UTFDataFormatException.
            data.writeUTF(entry.getKey());
            data.writeUTF(item.status.name());
            data.writeInt(item.priority);
            data.writeBoolean(item.flag);
        }
        data.flush();
    }

    /**
     * Adds the entries that write stored. A download that was still queued or running when the
     * map was written reads back as READY, since nothing runs it any more.
     */
    void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FORMAT_VERSION)
            throw new IOException("Unknown cache file format");
        // A truncated file throws EOFException part way; the entries read before it stay in this
        // map.
        int count = data.readInt();
        synchronized (this) {
            for (int i = 0; i < count; i++) {
                String key = data.readUTF();
                CacheItem item = new CacheItem();
                try {
                    item.status = CacheItem.CacheItemStatus.valueOf(data.readUTF());
                } catch (IllegalArgumentException e) {
                    // An unknown status name becomes an IOException, so the loader answers ERROR.
                    throw new IOException(e);
                }
                if (item.status == CacheItem.CacheItemStatus.QUEUED ||
                    item.status == CacheItem.CacheItemStatus.DOWNLOADING)
                    item.status = CacheItem.CacheItemStatus.READY;
                item.priority = data.readInt();
                item.flag = data.readBoolean();
                // Paths are not stored; they are rebuilt from the key and the current base
                // directory.
                item.filePath = getFilePath(key);
                items.put(key, item);
            }
        }
        // A file with more entries than the capacity loses its oldest ones here, files included.
        evictPastCapacity();
    }

    // Called with the lock held; null for EMPTY.
    private CacheItem getOrAdd(String key) {
        // A null key gets no entry, so every setter ignores it.
        if (this == EMPTY || key == null)
            return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.filePath = getFilePath(key);
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(boolean changed, String key, CacheItem.CacheItemStatus status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Drops the least recently used entries past capacity, deletes their files (and partial
     * downloads) and reports each one. A file that was never there counts as deleted.
     */
    private void evictPastCapacity() {
        // The evicted entries are collected under the lock; their files are deleted after it.
        List<String> keys = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // Starts at the least recently used entry: with capacity 2 and 3 entries only the
            // first goes.
            while (items.size() > capacity && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                iterator.remove();
                keys.add(entry.getKey());
                paths.add(entry.getValue().filePath);
                if (entry.getValue().tempPath.length() > 0)
                    new File(entry.getValue().tempPath).delete();
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            File file = new File(paths.get(i));
            // A file that doesn't exist counts as deleted.
            boolean deleted = !file.exists() || file.delete();
            EvictionListener listener = evictionListener;
            if (listener != null) {
                listener.onEvicted(keys.get(i), paths.get(i), deleted);
            }
        }
    }
}
