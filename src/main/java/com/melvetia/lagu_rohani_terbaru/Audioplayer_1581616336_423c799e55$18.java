/*
 * Runnable that opens dialog 2 for an audio item showing only its title and path, with artist,
 * album, year and comment empty.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616336_423c799e55$18 implements Runnable
{

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Audioplayer_1581616336_423c799e55.clearInfo(audioplayer);
        // Here the controls are refreshed before infoAvailable becomes true, so that refresh still
        // sees the previous flag value.
        Audioplayer_1581616336_423c799e55.refreshControls(audioplayer);
        audioplayer.infoTitle = audioItem.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoYear = "";
        audioplayer.infoComment = "";
        audioplayer.infoLocation = audioItem.path;
        Audioplayer_1581616336_423c799e55.fillInfoView(audioplayer);
        audioplayer.infoAvailable = true;
        audioplayer.showDialog(2);
    }

    Audioplayer_1581616336_423c799e55$18(Audioplayer_1581616336_423c799e55 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        audioItem = audioitem;
    }

    final Audioplayer_1581616336_423c799e55 audioplayer;
    final AudioItem audioItem;
}
