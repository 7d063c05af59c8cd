package com.melvetia.lagu_rohani_terbaru;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its id, name and other details, and its tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String link;
    public String author;
    public String image;
    public final ArrayList<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from an app-private file, or saves one to it. The file is JSON and records
     * the time it was saved, which load reads into lastModified.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Updater on the volatile state field, so each transition is a compare-and-set without a
         * lock.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, State.class, "state");

        /** Set to CANCELLED from another thread to stop a load or save; it then stays cancelled. */
        public volatile State state = State.PENDING;
        /** The time that the file records: when it was saved (ms since the epoch). */
        public long lastModified;

        private final Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is no file, IOException when it
         * can't be read or parsed; does nothing more once cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            // Only a PENDING loader runs. A second load or save, or one after a cancel, returns at
            // once and reads nothing.
            if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Cancel is checked after each read of up to 8192 bytes. A cancel ends the loop
                // with the bytes unparsed.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                // Cancelled: loaded stays null and the state stays CANCELLED, because the move to
                // DONE below is skipped.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without lastModified throws JSONException here, so it fails as not a
                // playlist file.
                lastModified = json.getLong("lastModified");
                loaded = json;
            } catch (IOException e) {
                // Only RUNNING turns into FAILED, so a cancel that came first stays.
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                throw e;
            } catch (JSONException e) {
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            }
            // This fails if a cancel arrived during parsing. The state then stays CANCELLED even
            // though loaded is set.
            STATE.compareAndSet(this, State.RUNNING, State.DONE);
        }

        /** The playlist that load read, or null when nothing was read. */
        public Playlist toPlaylist(Context context) {
            if (loaded == null) {
                return null;
            }
            Playlist result = new Playlist(string(loaded, "id"), string(loaded, "name"));
            result.description = string(loaded, "description");
            result.link = string(loaded, "link");
            result.author = string(loaded, "author");
            result.image = string(loaded, "image");
            JSONArray items = loaded.optJSONArray("tracks");
            // A missing or non-array tracks key gives no tracks. Entries that aren't objects are
            // skipped.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    result.tracks.add(new AudioItem(string(item, "path"), string(item, "title"),
                            string(item, "description"), string(item, "trackType")));
                }
            }
            return result;
        }

        /**
         * Writes the playlist given to the constructor, with the current time, to the file. Throws
         * IOException when there is no playlist or the file can't be written.
         */
        public void save(Context context, String filename) throws IOException {
            // Runs once, like load. The same loader can't both load and save.
            if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) {
                return;
            }
            byte[] data;
            try {
                // Thrown inside the try, so a save without a playlist also ends FAILED.
                if (playlist == null) {
                    throw new IOException("No playlist to save");
                }
                JSONObject json = new JSONObject();
                // This save time is what load reads back into lastModified.
                json.put("lastModified", System.currentTimeMillis());
                // Any of these may be null. put then stores no key, and load reads the field back
                // as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("link", playlist.link);
                json.put("author", playlist.author);
                json.put("image", playlist.image);
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    JSONObject item = new JSONObject();
                    item.put("path", track.path);
                    item.put("title", track.title);
                    item.put("description", track.description);
                    item.put("trackType", track.trackType);
                    items.put(item);
                }
                json.put("tracks", items);
                // All bytes are built before the file is opened, so a JSON error never truncates
                // an existing file.
                data = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException | IOException e) {
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                // JSONException is wrapped, so callers only handle IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Last cancel check. Once writing starts, it runs to the end.
            if (isCancelled()) {
                return;
            }
            // MODE_PRIVATE replaces any earlier content rather than appending.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data);
            } catch (IOException e) {
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                throw e;
            }
            STATE.compareAndSet(this, State.RUNNING, State.DONE);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /**
         * optString returns the text form of a non-string value, such as a number.
         */
        private static String string(JSONObject json, String key) {
            // Null fields are left out when saving, so a missing key reads back as null.
            return json.has(key) ? json.optString(key) : null;
        }
    }

    /**
     * Builds a playlist with the given id, name and details, and one track for each file.
     */
    public static class PlaylistExpander {
        /**
         * Shares PlaylistLoader's states. FAILED is never set by this class.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistExpander, PlaylistLoader.State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, PlaylistLoader.State.class, "state");

        /**
         * Read when expand starts, so later changes don't reach the playlist.
         */
        public String description;
        public String link;
        public String author;
        public String image;

        private final String id;
        private final String name;
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private Playlist playlist;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for files[i] with titles[i], descriptions[i] and trackTypes[i]; stops early,
         * without a playlist, when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Runs once. A later call returns this and keeps the first result.
            if (!STATE.compareAndSet(this, PlaylistLoader.State.PENDING, PlaylistLoader.State.RUNNING)) {
                return this;
            }
            Playlist result = new Playlist(id, name);
            result.description = description;
            result.link = link;
            result.author = author;
            result.image = image;
            // files sets the track count and must not be null. The other arrays may be null or
            // shorter.
            for (int i = 0; i < files.length; i++) {
                // Checked before each track. A cancel partway through drops the partial playlist.
                if (isCancelled()) {
                    return this;
                }
                result.tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            // Publishes only if still RUNNING, so a cancel during or just after the loop leaves
            // playlist null.
            if (STATE.compareAndSet(this, PlaylistLoader.State.RUNNING, PlaylistLoader.State.DONE)) {
                playlist = result;
            }
            return this;
        }

        /** The expanded playlist, or null before expand has finished or when cancelled. */
        public Playlist getPlaylist() {
            return playlist;
        }

        public void cancel() {
            // Plain write that overrides any state. After DONE, the published playlist stays.
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        private static String at(String[] values, int i) {
            // Example: with 3 files and 2 titles, the third track gets a null title.
            return values != null && i < values.length ? values[i] : null;
        }
    }
}
