/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched,
 * using the player as context.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
    @Override
    public final void run() {
        audioplayer.removeDialog( 3 );
        Toast.makeText( audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }

    final Audioplayer audioplayer;

    Audioplayer$19( Audioplayer audioplayer ) { this.audioplayer = audioplayer; }
}
