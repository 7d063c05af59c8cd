/*
 * Download callback tied to one audio item: a finished load goes, with the item, to the player's
 * onTrackDownloaded, and an error message is stored on the player only for the status and transfer
 * error codes.
 */
package com.melvetia.lagu_rohani_terbaru;

final class AudioItemDownloadListener implements Callbacks.DownloadListener {
AudioItemDownloadListener(Audioplayer_1581616524_9b0822a8d7 listener, AudioItem item) {
    this.listener = listener;
    this.item = item;
}

final Audioplayer_1581616524_9b0822a8d7 listener;

final AudioItem item;

@Override
public final void onLoaded(LoadResult loadResult) {
    listener.onTrackDownloaded(item, loadResult);
}

/**
 * Other codes are dropped, so any earlier errorMessage on the player is left as it was.
 */
@Override
public final void onError(String errorMessage, int code) {
    // Only codes -3 and -1 keep the message
    if (code == TrackDownloader.ERROR_STATUS || code == TrackDownloader.ERROR_TRANSFER)
        listener.errorMessage = errorMessage;
}
}
