/*
 * Runnable that opens info dialog 2 for the captured item without track metadata. Only title and
 * description are filled, and artist, album, genre and comment are set empty.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer$18 implements Runnable {
    final Audioplayer audioplayer;
    final AudioItem  audioItem;

    Audioplayer$18( Audioplayer audioplayer, AudioItem audioItem ) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog( 3 );
        Audioplayer.clearInfo( audioplayer );
        // Unlike the track-info callback, this refreshes the controls before the fields are set
        // and before infoDialogShowing becomes true.
        Audioplayer.refreshControls( audioplayer );
        audioplayer.infoTitle = audioItem.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = audioItem.description;
        Audioplayer.fillInfoView( audioplayer );
        audioplayer.infoDialogShowing = true;

        audioplayer.showDialog( 2 );
    }
}
