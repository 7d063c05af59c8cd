/*
 * Download listener for one activity and audio item: a finished load goes to the activity's
 * load-result handler, and only two kinds of download error are recorded.
 */
package com.melvetia.lagu_rohani_terbaru;

final class AudioplayerActivity$16
    implements Callbacks.DownloadListener
{

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        AudioplayerActivity.onLoadResult(activity, item, loadresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Any other error code is dropped, so errorMessage keeps its earlier value.
        if (code == TrackDownloader.ERROR_STATUS || code == TrackDownloader.ERROR_TRANSFER)
        {
            activity.errorMessage = message;
            return;
        }
    }

    AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    final AudioplayerActivity activity;
    final AudioItem item;
}
