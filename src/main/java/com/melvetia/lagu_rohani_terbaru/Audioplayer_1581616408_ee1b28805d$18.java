/*
 * Opens track-details dialog 2 after dismissing dialog 3. Only the item's path and description are
 * filled in; the title, artist, album and comment are set to empty strings before
 * fillTrackDetailsFields copies them into the fields.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616408_ee1b28805d$18 implements Runnable {
    final Audioplayer_1581616408_ee1b28805d outer;
    final AudioItem audioItem;


    Audioplayer_1581616408_ee1b28805d$18(Audioplayer_1581616408_ee1b28805d outer,
                                                            AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackDetails();
        outer.refreshControls();
        outer.detailsFileName = audioItem.path;
        outer.detailsTitle = "";
        outer.detailsArtist = "";
        outer.detailsAlbum = "";
        outer.detailsComment = "";
        outer.detailsDescription = audioItem.description;
        outer.fillTrackDetailsFields();
        outer.showingTrackDetails = true;
        outer.showDialog(2);
    }
}
