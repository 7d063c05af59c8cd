/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the player as the Context.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.widget.Toast;

final class AudioItemToastRunnable implements Runnable {
AudioItemToastRunnable(Audioplayer_1581616524_9b0822a8d7 listener) {
    this.listener = listener;
}

final Audioplayer_1581616524_9b0822a8d7 listener;

@Override
public final void run() {
    listener.removeDialog(3);
    Toast.makeText(listener, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
}
}
