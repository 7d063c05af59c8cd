package com.melvetia.lagu_rohani_terbaru;

/**
 * Callback for retrieved track information.
 */
final class Audioplayer_1581616408_ee1b28805d$17 implements TrackInfoCallback {
    final Audioplayer_1581616408_ee1b28805d outer;
    final AudioItem audioItem;


    Audioplayer_1581616408_ee1b28805d$17(Audioplayer_1581616408_ee1b28805d outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    /**
     * Display the detailed track information retrieved, or if there is none then display
     * empty fields instead of track information.
     * @param trackInfo the retrieved detailed track information. If {@code null}, then no
     * information was found.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);
        // Earlier details are cleared first, so no field from a previous track is left over.
        outer.clearTrackDetails();

        outer.detailsFileName = audioItem.path;
        if (trackInfo != null) {
            outer.detailsTitle = trackInfo.title;
            outer.detailsArtist = trackInfo.artist;
            outer.detailsAlbum = trackInfo.album;
        } else {
            outer.detailsTitle = "";
            outer.detailsArtist = "";
            outer.detailsAlbum = "";
        }
        // The comment field is always blank, even when track info was found.
        outer.detailsComment = "";
        // The description comes from the audio item, never from the track info.
        outer.detailsDescription = audioItem.description;
        outer.fillTrackDetailsFields();
        // The flag is set before refreshControls, so the controls reflect that details are
        // showing.
        outer.showingTrackDetails = true;
        outer.refreshControls();
        outer.showDialog(2);
    }
}
