package com.melvetia.lagu_rohani_terbaru;

/**
 * Download listener for one track: forwards the load result and records the message of a failure.
 */
@SuppressWarnings("synthetic-access")
final class Audioplayer_1581616389_cbad8a0d53$16 implements
                                                 Callbacks.DownloadListener {

    final Audioplayer_1581616389_cbad8a0d53 activity;
    private final AudioItem item;

    Audioplayer_1581616389_cbad8a0d53$16(Audioplayer_1581616389_cbad8a0d53 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        this.activity.onTrackLoaded(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only -3 and -1 record errorMessage; every other code is ignored.
        switch (code) {
            case TrackDownloader.ERROR_STATUS:
            case TrackDownloader.ERROR_TRANSFER:
                this.activity.errorMessage = message;
                break;
        }
    }

}
