/*
 * Runnable that closes dialog 3, fills the activity's track fields from the item alone with
 * artist, album, genre and extra empty, and then opens dialog 2.
 */
package com.melvetia.lagu_rohani_terbaru;

final class AudioplayerActivity$18
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioplayerActivity.clearTrackFields(activity);
        // The view is refreshed straight after clearing, before the new fields are set.
        AudioplayerActivity.refreshTrackView(activity);
        activity.trackTitle = item.title;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.extra = "";
        activity.path = item.path;
        AudioplayerActivity.applyTrackFields(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }

    AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    final AudioplayerActivity activity;
    final AudioItem item;
}
