package com.melvetia.lagu_rohani_terbaru;

@SuppressWarnings("synthetic-access")
final class Audioplayer_1581616389_cbad8a0d53$18 implements Runnable {

    final Audioplayer_1581616389_cbad8a0d53 this$0;
    private final AudioItem item;

    Audioplayer_1581616389_cbad8a0d53$18(Audioplayer_1581616389_cbad8a0d53 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    /**
     * Shows the info dialog from the item alone, with artist, album, year and comment blank, as
     * when no TrackInfo is available.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.setToggleStates();
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.item.description;
        this.this$0.setTrackInfoText();
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }

}
