package com.melvetia.lagu_rohani_terbaru;

/**
 * Fills the info dialog fields from track metadata, falling back to empty strings when none was
 * found.
 */
final class Audioplayer_1581616313_d5b48fd9f0$17 implements TrackInfoCallback {
    final Audioplayer_1581616313_d5b48fd9f0 this$0;
    final AudioItem val$a;

    Audioplayer_1581616313_d5b48fd9f0$17(Audioplayer_1581616313_d5b48fd9f0 activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1581616313_d5b48fd9f0.clearInfo(this$0);
        this$0.infoPath = val$a.path;
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoYear = info.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // Genre is always cleared, even when metadata was found.
        this$0.infoGenre = "";
        this$0.infoTitle = val$a.title;
        Audioplayer_1581616313_d5b48fd9f0.fillInfoView(this$0);
        this$0.showingInfo = true;
        Audioplayer_1581616313_d5b48fd9f0.refreshControls(this$0);
        this$0.showDialog(2);
    }
}
