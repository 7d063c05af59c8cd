/*
 * Receives the outcome of a track download for one AudioItem. A successful result goes, with the
 * owner and the item, to the owner's static readDownloadedTrackInfo, while an error message is
 * stored on the owner only for the two TrackDownloader codes checked here.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616459_10dde1bb29$16 implements Callbacks.DownloadListener {
    final AudioItem item;
    final Audioplayer_1581616459_10dde1bb29 owner;

    Audioplayer_1581616459_10dde1bb29$16(Audioplayer_1581616459_10dde1bb29 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audioplayer_1581616459_10dde1bb29.readDownloadedTrackInfo(this.owner, this.item, loadResult);
    }

    @Override
    public final void onError(String error, int errCode) {
        // Any other error code is ignored, leaving trackInfoError as it was.
        if (errCode == TrackDownloader.ERROR_STATUS || errCode == TrackDownloader.ERROR_TRANSFER) {
            this.owner.trackInfoError = error;
        }
    }
}
