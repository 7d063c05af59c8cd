/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owner as the Toast context.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.widget.Toast;

final class Audioplayer_1581616459_10dde1bb29$19 implements Runnable {
    final Audioplayer_1581616459_10dde1bb29 owner;

    Audioplayer_1581616459_10dde1bb29$19(Audioplayer_1581616459_10dde1bb29 owner) {
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
