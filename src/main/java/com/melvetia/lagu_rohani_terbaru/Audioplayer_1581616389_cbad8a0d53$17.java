/*
 * Fills the activity's track-info fields for one item from a TrackInfo lookup and then shows them.
 * Title and description come from the item, while artist, album and year come from info, or stay
 * empty when info is null.
 */
package com.melvetia.lagu_rohani_terbaru;

@SuppressWarnings("synthetic-access")
final class Audioplayer_1581616389_cbad8a0d53$17 implements TrackInfoCallback {

    final Audioplayer_1581616389_cbad8a0d53 activity;
    private final AudioItem item;

    Audioplayer_1581616389_cbad8a0d53$17(Audioplayer_1581616389_cbad8a0d53 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackTitle = this.item.title;
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.setTrackInfoText();
        // trackInfoShown is set before setToggleStates and showDialog(2), so both run with the
        // flag already true.
        this.activity.trackInfoShown = true;
        this.activity.setToggleStates();
        this.activity.showDialog(2);
    }

}
