/*
 * Drives the Audioplayer activity end to end under Robolectric, fetching its audio from the local
 * HTTP server that AudioStandIn starts on PORT. AppHost launches activities and await polls until
 * a condition holds, since loading, downloads and tag reads finish asynchronously. setUp clears
 * the static current playlist and registers a null cache map under CACHE_FILENAME before each
 * test; tearDown closes the host, then stops the server. Grid rows are read back as "title |
 * state" text, and the info dialog is read field by field from the latest dialog.
 */
package com.melvetia.lagu_rohani_terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private HttpServer standIn;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // Paired with the playlist reset so each test starts from the same static state.
        AudioCacheService.registerCacheMap(Audioplayer.CACHE_FILENAME, null);
        standIn = AudioStandIn.start();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
        standIn.stop(0);
    }

    private static RecyclerView trackList(Audioplayer activity) {
        return activity.findViewById(R.id.track_list);
    }

    private static String row(Audioplayer activity, int position) {
        // getChildAt indexes attached child views, which matches track positions here because both
        // rows are laid out.
        View view = trackList(activity).getChildAt(position);
        return ((TextView) view.findViewById(R.id.track_title)).getText() + " | "
            + ((TextView) view.findViewById(R.id.track_state)).getText();
    }

    private String infoText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void awaitInfoDialog(Audioplayer activity) {
        // Both the activity's flag and the dialog's showing state must hold before its fields are
        // read.
        host.await(() -> activity.infoDialogShowing && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void firstStartExpandsTheDefaultPlaylistAndTheNextLoadsItsFile() {
        Audioplayer first = host.launch(Audioplayer.class);
        // Two rows, one per entry in the playlist arrays.
        host.await(() -> trackList(first).getChildCount() == 2);
        assertEquals("Kasih Setia | Online", row(first, 0));
        assertEquals("Terang Dunia | Online", row(first, 1));
        // The first launch finds no file, expands the default playlist and saves it, ending as
        // SAVED.
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(first));
        assertTrue(first.getFileStreamPath(Audioplayer.PLAYLIST_FILENAME).exists());

        // Clearing the static playlist forces the second launch to read the saved file, which
        // reports FRESH.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer second = host.launch(Audioplayer.class);
        host.await(() -> trackList(second).getChildCount() == 2);
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(second));
        assertEquals("Terang Dunia | Online", row(second, 1));
    }

    @Test
    public void longPressDownloadsATrackAndASecondDeletesIt() {
        Audioplayer activity = host.launch(Audioplayer.class);
        host.await(() -> trackList(activity).getChildCount() == 2);
        // The track's URL is the key for finding its copy in the cache.
        String url = activity.tracks.get(0).path;

        // The first long press downloads the track; the same gesture on a saved row deletes it
        // again.
        trackList(activity).getChildAt(0).performLongClick();
        host.await(() -> row(activity, 0).endsWith("Saved offline"));
        File file = new File(activity.audioCache.getFilePath(url));
        assertTrue(file.exists());

        // The tags now come from the cached copy, with the stand-in gone.
        standIn.stop(0);
        // With the server stopped, the artist can be read only from the downloaded copy.
        trackList(activity).getChildAt(0).performClick();
        awaitInfoDialog(activity);
        assertEquals("Paduan Suara Sion", infoText(R.id.info_artist));

        trackList(activity).getChildAt(0).performLongClick();
        host.await(() -> row(activity, 0).endsWith("Online"));
        assertFalse(file.exists());
    }

    @Test
    public void tapShowsTheTrackInfoReadFromItsTags() {
        Audioplayer activity = host.launch(Audioplayer.class);
        host.await(() -> trackList(activity).getChildCount() == 2);
        // The title, artist and album come from the served file's tags, the description from the
        // playlist item.
        trackList(activity).getChildAt(0).performClick();
        awaitInfoDialog(activity);
        assertEquals("Kasih Setia", infoText(R.id.info_title));
        assertEquals("Paduan Suara Sion", infoText(R.id.info_artist));
        assertEquals("Lagu Pujian", infoText(R.id.info_album));
        assertEquals("A hymn of God's faithful love", infoText(R.id.info_description));
    }

    @Test
    public void offlineWithNoCopyTheInfoComesFromTheItemAlone() {
        Audioplayer activity = host.launch(Audioplayer.class);
        host.await(() -> trackList(activity).getChildCount() == 2);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline, and track two was never downloaded, so
        // its tags cannot be read.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        trackList(activity).getChildAt(1).performClick();
        awaitInfoDialog(activity);
        assertEquals("Terang Dunia", infoText(R.id.info_title));
        assertEquals("A song of the light of the world", infoText(R.id.info_description));
        // With no tags, the artist stays empty while title and description come from the
        // AudioItem.
        assertEquals("", infoText(R.id.info_artist));
    }

    @Test
    public void aFailedFetchEndsInAToastAndKeepsTheServerMessage() {
        Audioplayer activity = host.launch(Audioplayer.class);
        // Calls showTrackInfo directly with a URL the server answers with 404.
        activity.showTrackInfo(new AudioItem("http://localhost:8765/missing.mp3", "Missing", "", "audio"));
        host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The stored error starts with the server's status code; passing it as the assertion
        // message shows it if the check fails.
        assertTrue(activity.trackInfoError, activity.trackInfoError.startsWith("404"));
        assertFalse(activity.infoDialogShowing);
    }

    @Test
    public void theGridTakesMoreColumnsInLandscape() {
        Audioplayer portrait = host.launch(Audioplayer.class);
        host.await(() -> trackList(portrait).getChildCount() == 2);
        int portraitColumns = ((GridLayoutManager) trackList(portrait).getLayoutManager()).getSpanCount();

        // The qualifier applies to activities launched after this call, so the portrait activity
        // keeps its column count.
        RuntimeEnvironment.setQualifiers("+land");
        Audioplayer landscape = host.launch(Audioplayer.class);
        host.await(() -> trackList(landscape).getChildCount() == 2);
        int landscapeColumns = ((GridLayoutManager) trackList(landscape).getLayoutManager()).getSpanCount();
        // Portrait uses the base column count unchanged.
        assertEquals(Audioplayer.TRACK_COLUMNS, portraitColumns);
        assertTrue(landscapeColumns + " columns", landscapeColumns > portraitColumns);

        // Attached again, the list computes from the same base count and keeps its columns.
        RecyclerView list = trackList(landscape);
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        host.await(() -> list.getChildCount() == 2);
        // Still the landscape count after detaching and reattaching the list.
        assertEquals(landscapeColumns, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
