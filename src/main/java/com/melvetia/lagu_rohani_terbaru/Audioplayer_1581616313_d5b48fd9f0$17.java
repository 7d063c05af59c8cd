/*
 * Track-info callback that replaces the activity's info fields with the metadata it receives, or
 * blanks artist, album and year when info is null. It then fills the info view, refreshes the
 * controls and shows dialog 2 after removing dialog 3.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616313_d5b48fd9f0$17 implements TrackInfoCallback {
    final Audioplayer_1581616313_d5b48fd9f0 activity;
    final AudioItem item;

    Audioplayer_1581616313_d5b48fd9f0$17(Audioplayer_1581616313_d5b48fd9f0 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audioplayer_1581616313_d5b48fd9f0.clearInfo(activity);
        activity.infoPath = item.path;
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoYear = info.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // Genre is cleared in both cases; only artist, album and year come from the metadata.
        activity.infoGenre = "";
        activity.infoTitle = item.title;
        Audioplayer_1581616313_d5b48fd9f0.fillInfoView(activity);
        activity.showingInfo = true;
        Audioplayer_1581616313_d5b48fd9f0.refreshControls(activity);
        activity.showDialog(2);
    }
}
