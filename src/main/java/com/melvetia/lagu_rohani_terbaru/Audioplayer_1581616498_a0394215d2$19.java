/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.widget.Toast;

final class Audioplayer_1581616498_a0394215d2$19 implements Runnable {
   final Audioplayer_1581616498_a0394215d2 activity;

   Audioplayer_1581616498_a0394215d2$19(Audioplayer_1581616498_a0394215d2 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
