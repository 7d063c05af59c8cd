package com.melvetia.lagu_rohani_terbaru;

/**
 * Holds the playlist that the playlist managers hand to the audio service: it keeps the one
 * loaded, and drops the source that an expansion replaced.
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist source) {
        if (playlist == source) {
            playlist = null;
        }
    }
}
