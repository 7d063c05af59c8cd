/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string in its place.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.widget.Toast;

final class Audioplayer_1581616408_ee1b28805d$19 implements Runnable {
    final Audioplayer_1581616408_ee1b28805d outer;


    Audioplayer_1581616408_ee1b28805d$19(Audioplayer_1581616408_ee1b28805d outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
