/*
 * Runnable that fills the activity's track-info fields for one item without a TrackInfo: title and
 * description come from the item, artist, album, year and comment are blank, and dialog 2 is
 * shown.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616498_a0394215d2$18 implements Runnable {
   final AudioItem item;
   final Audioplayer_1581616498_a0394215d2 activity;

   Audioplayer_1581616498_a0394215d2$18(Audioplayer_1581616498_a0394215d2 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      this.activity.refreshControls();
      // Fields are reset first so nothing from a previous item survives.
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoComment = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfo();
      this.activity.trackInfoAvailable = true;
      this.activity.showDialog(2);
   }
}
