/*
 * Failure path that closes dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.widget.Toast;

final class Audioplayer_1581616313_d5b48fd9f0$19 implements Runnable {
    final Audioplayer_1581616313_d5b48fd9f0 activity;

    Audioplayer_1581616313_d5b48fd9f0$19(Audioplayer_1581616313_d5b48fd9f0 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
