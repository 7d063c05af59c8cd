/*
 * Exercises AudioplayerPlaylistManager's load, expand, save and cancel handling under Robolectric
 * without its queue: each test builds a service, runs its worker method on the test thread, then
 * idles the main looper so LocalBroadcastManager delivers the resulting broadcasts to the receiver
 * registered in setUp. received() turns each broadcast into an "action|status" string and empties
 * the list, so every check sees just the broadcasts of its own request. The manager's current
 * playlist is static and outlives service instances, so setUp clears it and the tests set it
 * before expanding. Results depend on order: a load before any save reports NOT_FOUND, and the
 * same load after an expand-and-save reports LOADED.
 */
package com.melvetia.lagu_rohani_terbaru;

import static android.os.Looper.getMainLooper;
import static com.melvetia.lagu_rohani_terbaru.AudioplayerPlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {
    /**
     * Name of the playlist file in the app's private files directory, shared by the load, expand
     * and save intents so a later load reads what an expand saved.
     */
    private static final String FILE = "default_playlist";

    /**
     * Filled by the receiver on the main looper and emptied by received().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the static playlist so one left by an earlier test cannot satisfy an expand or
        // save that should fail.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // A filter must list every category an intent carries, so adding the default category
        // keeps broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static AudioplayerPlaylistManager create(Intent intent) {
        // create() runs the service's onCreate but none of its queued work, which is why callers
        // invoke onHandleIntent themselves.
        return Robolectric.buildIntentService(AudioplayerPlaylistManager.class, intent).create().get();
    }

    /** Hands the intent to a new service's worker method and returns "action|status" of each broadcast. */
    private List<String> handle(Intent intent) {
        // Calling the worker method directly bypasses IntentService's background thread, so all
        // broadcasts are posted before received() looks.
        create(intent).onHandleIntent(intent);
        return received();
    }

    private List<String> received() {
        // LocalBroadcastManager hands broadcasts to the main thread; without idling the looper the
        // list could still be empty here.
        shadowOf(getMainLooper()).idle();
        List<String> result = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips ACTION_PREFIX and the one separator after it, so the saved broadcast without
            // a status extra becomes "broadcast.PLAYLIST_SAVED|null".
            result.add(broadcast.getAction().substring(ACTION_PREFIX.length() + 1) + "|" + broadcast.getStringExtra(EXTRA_STATUS));
        }
        broadcasts.clear();
        return result;
    }

    private static Intent expandIntent(String filename, boolean save) {
        // With save set to true the manager answers with both PLAYLIST_EXPANDED and
        // PLAYLIST_SAVED; with false no save step is checked.
        return new Intent(ACTION_EXPAND, null, RuntimeEnvironment.getApplication(), AudioplayerPlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
    }

    private static String tracks(Playlist playlist) {
        // Reduces a playlist to "id/name/author:" plus one bracketed entry per track, so two
        // playlists compare as one string.
        StringBuilder text = new StringBuilder(playlist.id + "/" + playlist.name + "/" + playlist.author + ":");
        for (AudioItem item : playlist.tracks) {
            text.append(" [").append(item.path).append(", ").append(item.title).append(", ")
                    .append(item.description).append(", ").append(item.trackType).append("]");
        }
        return text.toString();
    }

    @Test
    public void firstStartExpandsAndSavesTheDefaultPlaylistAndLaterStartsLoadIt() throws Exception {
        // Nothing has been saved yet, so the load ends as NOT_FOUND instead of an error.
        assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED|NOT_FOUND"), handle(createLoadIntent(app, FILE)));

        Playlist source = new Playlist("default", "Lagu Rohani");
        source.author = "Melvetia";
        // Expanding needs a current playlist: id, name and author come from it, and the tracks
        // from the four resource arrays.
        setCurrentPlaylist(source);
        assertEquals(List.of("broadcast.PLAYLIST_EXPANDED|null", "broadcast.PLAYLIST_SAVED|null"),
                handle(expandIntent(FILE, true)));
        String expanded = tracks(getCurrentPlaylist());
        assertEquals("default/Lagu Rohani/Melvetia: [http://localhost:8765/track1.mp3, Kasih Setia, "
                + "A hymn of God's faithful love, audio] [http://localhost:8765/track2.mp3, Terang Dunia, "
                + "A song of the light of the world, audio]", expanded);
        assertTrue(app.getFileStreamPath(FILE).isFile());

        setCurrentPlaylist(null);
        // With the static playlist cleared, a LOADED result can come only from reading the file
        // the expand just saved.
        assertEquals(List.of("broadcast.PLAYLIST_LOADED|null"), handle(createLoadIntent(app, FILE)));
        assertEquals(expanded, tracks(getCurrentPlaylist()));
        // The load also stores a status that readStatus reads back.
        assertEquals(PlaylistStatus.FRESH, readStatus(app));

        // Older than a maximum age of 1 ms: not used.
        Thread.sleep(5);
        setCurrentPlaylist(null);
        // The 5 ms sleep makes the file older than the 1 ms limit, so the load refuses it as STALE
        // and leaves no current playlist.
        assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED|STALE"),
                handle(createLoadIntent(app, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, 1L)));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void requestsWithoutFilenameOrPlaylistEndInError() {
        // An empty filename fails the load with ERROR_LOADING rather than NOT_FOUND.
        assertEquals(List.of("broadcast.ERROR|ERROR_LOADING"), handle(createLoadIntent(app, "")));
        // setUp left no current playlist, so there is nothing to expand.
        assertEquals(List.of("broadcast.ERROR|ERROR_EXPANDING"), handle(expandIntent(FILE, true)));
        assertEquals(List.of("broadcast.ERROR|ERROR_SAVING"),
                handle(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE)));
        // The failure is stored as well as broadcast.
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(app));
    }

    @Test
    public void cancelThatArrivesBeforeQueuedRequestsEndsThemAsCancelled() throws Exception {
        Playlist saved = new Playlist("default", "Lagu Rohani");
        // Writes a real file so the load would succeed, leaving the cancel as the one reason it
        // ends as CANCELLED.
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        Intent load = createLoadIntent(app, FILE);
        AudioplayerPlaylistManager service = create(load);

        // The cancel arrives through onStartCommand, ahead of the load that was queued first.
        service.onStartCommand(new Intent(ACTION_CANCEL, null, app, AudioplayerPlaylistManager.class), 0, 1);
        service.onHandleIntent(load);

        // The cancel wins over the saved file: an error broadcast and no playlist.
        assertEquals(List.of("broadcast.ERROR|CANCELLED_LOADING"), received());
        assertNull(getCurrentPlaylist());

        // A queued expand ends with the one cancel error, in the managers under other names too.
        setCurrentPlaylist(saved);
        // Same service instance, so the earlier cancel is still in effect for this expand.
        service.onHandleIntent(expandIntent(FILE, false));
        assertEquals(List.of("broadcast.ERROR|CANCELLED_EXPANDING"), received());

        Audioplayer_1581616498_a0394215d2_PlaylistManager.setCurrentPlaylist(saved);
        Audioplayer_1581616498_a0394215d2_PlaylistManager other =
                Robolectric.buildIntentService(Audioplayer_1581616498_a0394215d2_PlaylistManager.class).create().get();
        // The other manager is cancelled with its own full action string and is checked through
        // its stored status, not through broadcasts.
        other.onStartCommand(new Intent("com.melvetia.lagu_rohani_terbaru.Audioplayer_1581616498_a0394215d2.PlaylistManager.action.CANCEL"), 0, 1);
        other.onHandleIntent(new Intent(Audioplayer_1581616498_a0394215d2_PlaylistManager.ACTION_EXPAND));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1581616498_a0394215d2_PlaylistManager.getStatus(app));
    }
}
