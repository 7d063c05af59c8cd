package com.melvetia.lagu_rohani_terbaru;

@SuppressWarnings("synthetic-access")
final class Audioplayer_1581616389_cbad8a0d53$17 implements TrackInfoCallback {

    final Audioplayer_1581616389_cbad8a0d53 this$0;
    private final AudioItem item;

    Audioplayer_1581616389_cbad8a0d53$17(Audioplayer_1581616389_cbad8a0d53 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    /**
     * Runs with the fetched info. A null info shows the item's title and description with the
     * other fields blank.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackTitle = this.item.title;
        if (info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // The comment is always cleared because TrackInfo supplies none here.
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.item.description;
        this.this$0.setTrackInfoText();
        this.this$0.trackInfoShown = true;
        this.this$0.setToggleStates();
        this.this$0.showDialog(2);
    }

}
