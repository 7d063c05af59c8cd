/*
 * Download listener for one audio item: it hands the load result to the activity's onTrackLoaded
 * and stores the error message in lastErrorMessage for two TrackDownloader error codes.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616498_a0394215d2$16 implements Callbacks.DownloadListener {
   final AudioItem item;
   final Audioplayer_1581616498_a0394215d2 activity;

   Audioplayer_1581616498_a0394215d2$16(Audioplayer_1581616498_a0394215d2 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String message, int code) {
      // only the messages of codes -3 and -1 are kept
      if(code == TrackDownloader.ERROR_STATUS || code == TrackDownloader.ERROR_TRANSFER) {
         // Messages for other codes are dropped, leaving any earlier message in place.
         this.activity.lastErrorMessage = message;
      }

   }

   @Override
   public final void onLoaded(LoadResult result) {
      this.activity.onTrackLoaded(this.item, result);
   }
}
