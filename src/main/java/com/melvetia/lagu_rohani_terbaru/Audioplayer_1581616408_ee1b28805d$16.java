package com.melvetia.lagu_rohani_terbaru;

/**
 * Listener for track information downloads.
 * Passes the results on to {@link Audioplayer_1581616408_ee1b28805d}.
 */
final class Audioplayer_1581616408_ee1b28805d$16 implements Callbacks.DownloadListener {
    final Audioplayer_1581616408_ee1b28805d outer;
    final AudioItem audioItem;


    Audioplayer_1581616408_ee1b28805d$16(Audioplayer_1581616408_ee1b28805d outer,
                                                        AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // The result is passed on together with the item this listener was created for.
        outer.onTrackInfoDownloaded(audioItem, result);
    }

    // Only the message of status codes -3 and -1 is kept.
    @Override
    public final void onError(String message, int status) {
        // Other error codes leave trackInfoError unchanged.
        if (status == TrackDownloader.ERROR_STATUS || status == TrackDownloader.ERROR_TRANSFER) {
            outer.trackInfoError = message;
        }
    }
}
