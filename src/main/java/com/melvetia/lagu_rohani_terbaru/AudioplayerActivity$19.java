/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched; no
 * track fields change.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.widget.Toast;

final class AudioplayerActivity$19
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    AudioplayerActivity$19(AudioplayerActivity audioplayerActivity)
    {
        activity = audioplayerActivity;
    }

    final AudioplayerActivity activity;
}
