/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * leaving the player's info fields untouched.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.widget.Toast;

final class Audioplayer_1581616336_423c799e55$19 implements Runnable
{

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        // The info dialog is not opened on this path.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1581616336_423c799e55$19(Audioplayer_1581616336_423c799e55 audioplayer)
    {
        this.audioplayer = audioplayer;
    }

    final Audioplayer_1581616336_423c799e55 audioplayer;
}
