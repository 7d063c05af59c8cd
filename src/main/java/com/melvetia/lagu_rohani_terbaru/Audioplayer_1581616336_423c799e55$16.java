/*
 * Download listener tied to one player and audio item: a finished load is handed with both to
 * readDownloadedTrackInfo, and on error only the status and transfer codes store the message in
 * the player's downloadError, while other codes are ignored.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616336_423c799e55$16 implements Callbacks.DownloadListener
{

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Audioplayer_1581616336_423c799e55.readDownloadedTrackInfo(audioplayer, audioItem, loadresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        if (code == TrackDownloader.ERROR_STATUS || code == TrackDownloader.ERROR_TRANSFER)
        {
            audioplayer.downloadError = message;
        }
    }

    Audioplayer_1581616336_423c799e55$16(Audioplayer_1581616336_423c799e55 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        audioItem = audioitem;
    }

    final Audioplayer_1581616336_423c799e55 audioplayer;
    final AudioItem audioItem;
}
