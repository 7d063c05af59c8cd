/*
 * Download callback bound to one activity and audio item. A finished download goes to
 * readDownloadedTrackInfo; only status and transfer errors store their message in the activity's
 * statusMessage, and other error codes are ignored.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616313_d5b48fd9f0$16 implements Callbacks.DownloadListener {
    final Audioplayer_1581616313_d5b48fd9f0 activity;
    final AudioItem item;

    Audioplayer_1581616313_d5b48fd9f0$16(Audioplayer_1581616313_d5b48fd9f0 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1581616313_d5b48fd9f0.readDownloadedTrackInfo(activity, item, result);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == TrackDownloader.ERROR_STATUS || code == TrackDownloader.ERROR_TRANSFER) {
            activity.statusMessage = message;
        }
    }
}
