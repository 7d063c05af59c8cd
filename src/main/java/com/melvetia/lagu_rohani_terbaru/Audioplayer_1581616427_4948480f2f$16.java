/*
 * Hands the outcome of a track download to the activity: a loaded result goes to
 * readDownloadedTrackInfo together with the item this listener was built for, and an error may
 * store its message on the activity.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616427_4948480f2f$16 implements Callbacks.DownloadListener {
	final Audioplayer_1581616427_4948480f2f activity;
	final AudioItem item;
	
	Audioplayer_1581616427_4948480f2f$16(Audioplayer_1581616427_4948480f2f activity, AudioItem audioItem){
		this.activity = activity;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(LoadResult loadResult){
        Audioplayer_1581616427_4948480f2f.readDownloadedTrackInfo(activity, item, loadResult);
	}
	@Override
	public final void onError(String message, int code){
        // Only codes -3 and -1 record the message; other codes leave the previous one.
        if(code == TrackDownloader.ERROR_STATUS || code == TrackDownloader.ERROR_TRANSFER)
			activity.errorMessage = message;
	}
}
