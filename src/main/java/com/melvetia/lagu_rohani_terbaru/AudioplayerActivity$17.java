/*
 * Track-info callback that closes dialog 3, rebuilds the activity's track fields from the item and
 * the returned info, and then opens dialog 2.
 */
package com.melvetia.lagu_rohani_terbaru;

final class AudioplayerActivity$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        AudioplayerActivity.clearTrackFields(activity);
        activity.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre set empty.
        if (trackinfo != null)
        {
            activity.artist = trackinfo.artist;
            activity.album = trackinfo.album;
            activity.genre = trackinfo.genre;
        } else
        {
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
        activity.extra = "";
        activity.path = item.path;
        // Runs only after every field above is set, and the view is refreshed only after
        // trackInfoLoaded is true.
        AudioplayerActivity.applyTrackFields(activity);
        activity.trackInfoLoaded = true;
        AudioplayerActivity.refreshTrackView(activity);
        activity.showDialog(2);
    }

    AudioplayerActivity$17(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    final AudioplayerActivity activity;
    final AudioItem item;
}
