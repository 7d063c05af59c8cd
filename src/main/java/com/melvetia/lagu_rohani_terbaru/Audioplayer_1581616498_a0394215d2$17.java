/*
 * Callback that fills the activity's track-info fields for one item from a TrackInfo result, marks
 * the info available, refreshes the controls and then shows dialog 2 after removing dialog 3.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616498_a0394215d2$17 implements TrackInfoCallback {
   final AudioItem item;
   final Audioplayer_1581616498_a0394215d2 activity;

   Audioplayer_1581616498_a0394215d2$17(Audioplayer_1581616498_a0394215d2 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year so no values from an earlier item remain;
      // title and description always come from the item.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoComment = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfo();
      // Set before refreshControls so the refreshed controls see the info as available.
      this.activity.trackInfoAvailable = true;
      this.activity.refreshControls();
      this.activity.showDialog(2);
   }
}
