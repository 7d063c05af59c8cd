/*
 * Shows the track-info dialog for one item using only the item's own title and description, and
 * leaves artist, album, year and comment empty.
 */
package com.melvetia.lagu_rohani_terbaru;

@SuppressWarnings("synthetic-access")
final class Audioplayer_1581616389_cbad8a0d53$18 implements Runnable {

    final Audioplayer_1581616389_cbad8a0d53 activity;
    private final AudioItem item;

    Audioplayer_1581616389_cbad8a0d53$18(Audioplayer_1581616389_cbad8a0d53 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Unlike the TrackInfoCallback in $17, setToggleStates runs here before trackInfoShown is
        // set to true.
        this.activity.setToggleStates();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.setTrackInfoText();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }

}
