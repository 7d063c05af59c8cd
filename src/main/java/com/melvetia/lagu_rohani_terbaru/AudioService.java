package com.melvetia.lagu_rohani_terbaru;

/**
 * Holds the playlist that the playlist managers hand to the audio service: the one loaded, or the
 * one that an expansion built in place of its source.
 */
public final class AudioService {
    /**
     * volatile so a write on one thread is seen on others; the latest load or expansion wins.
     */
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
