/*
 * Fills the owner's detail fields when track metadata arrives for an AudioItem, then shows them.
 * The title and path come from the item, and the artist, album and year come from the TrackInfo,
 * or are blanked when it is null; the comment is always blank.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616459_10dde1bb29$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1581616459_10dde1bb29 owner;

    Audioplayer_1581616459_10dde1bb29$17(Audioplayer_1581616459_10dde1bb29 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and clearInfo runs first, before any detail field is written.
        this.owner.removeDialog(3);
        Audioplayer_1581616459_10dde1bb29.clearInfo(this.owner);
        this.owner.detailTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.detailArtist = trackInfo.artist;
            this.owner.detailAlbum = trackInfo.album;
            this.owner.detailYear = trackInfo.year;
        } else {
            this.owner.detailArtist = "";
            this.owner.detailAlbum = "";
            this.owner.detailYear = "";
        }
        this.owner.detailComment = "";
        this.owner.detailPath = this.item.path;
        // fillInfoView runs only after every field is written; detailsLoaded is set before
        // refreshControls runs, and dialog 2 is shown last.
        Audioplayer_1581616459_10dde1bb29.fillInfoView(this.owner);
        this.owner.detailsLoaded = true;
        Audioplayer_1581616459_10dde1bb29.refreshControls(this.owner);
        this.owner.showDialog(2);
    }
}
