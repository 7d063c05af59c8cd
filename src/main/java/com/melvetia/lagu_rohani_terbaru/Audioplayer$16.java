/*
 * Download listener bound to one player and one audio item. A successful load is passed with both
 * to Audioplayer.readDownloadedTrackInfo, and a failure may store its message in the player's
 * trackInfoError.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer$16 implements Callbacks.DownloadListener {
    final Audioplayer audioplayer;
    final AudioItem  audioItem;

    Audioplayer$16( Audioplayer audioplayer, AudioItem audioItem ) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded( LoadResult result ) {
        Audioplayer.readDownloadedTrackInfo( audioplayer, audioItem, result );
    }

    @Override
    public final void onError( String errorMessage, int errorCode ) {
        // Only status and transfer errors are recorded; any other code leaves trackInfoError
        // unchanged.
        switch ( errorCode ) {
        case TrackDownloader.ERROR_STATUS:
        case TrackDownloader.ERROR_TRANSFER:
            audioplayer.trackInfoError = errorMessage;
            break;
        }
    }
}
