/*
 * Track-info callback that closes dialog 3, resets the player's info fields, fills them from the
 * audio item and the returned TrackInfo, then refreshes the controls and opens dialog 2.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616336_423c799e55$17 implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioplayer.removeDialog(3);
        Audioplayer_1581616336_423c799e55.clearInfo(audioplayer);
        audioplayer.infoTitle = audioItem.title;
        // A null TrackInfo still opens the dialog, with artist, album and year as empty strings.
        if (trackinfo != null)
        {
            audioplayer.infoArtist = trackinfo.artist;
            audioplayer.infoAlbum = trackinfo.album;
            audioplayer.infoYear = trackinfo.year;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoLocation = audioItem.path;
        Audioplayer_1581616336_423c799e55.fillInfoView(audioplayer);
        // Set before refreshControls, which therefore sees the flag as true.
        audioplayer.infoAvailable = true;
        Audioplayer_1581616336_423c799e55.refreshControls(audioplayer);
        audioplayer.showDialog(2);
    }

    Audioplayer_1581616336_423c799e55$17(Audioplayer_1581616336_423c799e55 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        audioItem = audioitem;
    }

    final Audioplayer_1581616336_423c799e55 audioplayer;
    final AudioItem audioItem;
}
