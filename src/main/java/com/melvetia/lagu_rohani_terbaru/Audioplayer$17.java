/*
 * Track-info callback that closes dialog 3, rebuilds the player's info fields for the captured
 * item, refreshes the controls and opens dialog 2. Title and description always come from the
 * audio item, and artist, album and genre come from the returned info.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer$17 implements TrackInfoCallback {
    final Audioplayer audioplayer;
    final AudioItem  audioItem;

    Audioplayer$17( Audioplayer audioplayer, AudioItem audioItem ) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackinfo ) {
        audioplayer.removeDialog( 3 );
        Audioplayer.clearInfo( audioplayer );
        audioplayer.infoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and genre set to empty strings
        // instead of null.
        if ( trackinfo != null ) {
            audioplayer.infoArtist = trackinfo.artist;
            audioplayer.infoAlbum = trackinfo.album;
            audioplayer.infoGenre = trackinfo.genre;
        }
        else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        // The comment field is blanked in both cases.
        audioplayer.infoComment = "";
        audioplayer.infoDescription = audioItem.description;
        Audioplayer.fillInfoView( audioplayer );
        audioplayer.infoDialogShowing = true;
        Audioplayer.refreshControls( audioplayer );

        audioplayer.showDialog( 2 );
    }
}
