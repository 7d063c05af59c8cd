/*
 * Launches Audioplayer_1581616313_d5b48fd9f0 against AudioStandIn's local server and checks that
 * tapping the first track opens an info dialog whose genre and comment fields show the variant's
 * infoYear and infoPath. The server is stopped in finally, so a failed assertion does not leave
 * the port bound for later tests that start it again.
 */
package com.melvetia.lagu_rohani_terbaru;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The player screen under another name creates its own callbacks and fills dialog 2 through them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenVariantTest {
    @Test
    public void aTapFillsDialog2ThroughTheVariantsOwnCallback() throws Exception {
        // The static playlist is cleared so this launch builds the default playlist itself.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        HttpServer standIn = AudioStandIn.start();
        try {
            AppHost host = new AppHost();
            Audioplayer_1581616313_d5b48fd9f0 activity = host.launch(Audioplayer_1581616313_d5b48fd9f0.class);
            RecyclerView trackList = activity.findViewById(R.id.track_list);
            host.await(() -> trackList.getChildCount() == 2);
            trackList.getChildAt(0).performClick();
            host.await(() -> activity.infoDialogShowing && ShadowDialog.getLatestDialog().isShowing());

            // Only its own $17 sets the year and the path, which dialog 2 shows as its genre and comment lines.
            assertEquals("2019", activity.infoYear);
            // infoPath holds the URL of the tapped track, the first one.
            assertEquals(activity.tracks.get(0).path, activity.infoPath);
            assertEquals("Kasih Setia", infoText(R.id.info_title));
            assertEquals("Paduan Suara Sion", infoText(R.id.info_artist));
            assertEquals("Lagu Pujian", infoText(R.id.info_album));
            // The genre line shows infoYear, not a genre tag.
            assertEquals("2019", infoText(R.id.info_genre));
            assertEquals("http://localhost:8765/track1.mp3", infoText(R.id.info_comment));
        } finally {
            standIn.stop(0);
        }
    }

    private static String infoText(int id) {
        // Reads a field from the most recently created dialog, which is the info dialog just
        // awaited.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
