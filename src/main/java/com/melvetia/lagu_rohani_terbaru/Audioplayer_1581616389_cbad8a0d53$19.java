/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string, using the activity as context.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.widget.Toast;

@SuppressWarnings("synthetic-access")
final class Audioplayer_1581616389_cbad8a0d53$19 implements Runnable {

    final Audioplayer_1581616389_cbad8a0d53 activity;

    Audioplayer_1581616389_cbad8a0d53$19(Audioplayer_1581616389_cbad8a0d53 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }

}
