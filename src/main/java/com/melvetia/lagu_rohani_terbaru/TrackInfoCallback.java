package com.melvetia.lagu_rohani_terbaru;

/**
 * Receives the tags read for a track, or null when it has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
