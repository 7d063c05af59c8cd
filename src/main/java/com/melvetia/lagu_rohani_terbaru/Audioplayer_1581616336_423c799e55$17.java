package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616336_423c799e55$17 implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is taken down before the info is shown in dialog 2.
        this$0.removeDialog(3);
        Audioplayer_1581616336_423c799e55.clearInfo(this$0);
        this$0.infoTitle = val$audioItem.title;
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            // Without track info, artist, album and year are set to empty strings rather than
            // null, so the dialog always has values to show.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = val$audioItem.path;
        Audioplayer_1581616336_423c799e55.fillInfoView(this$0);
        // Marked available before dialog 2 is shown, which displays these fields.
        this$0.infoAvailable = true;
        Audioplayer_1581616336_423c799e55.refreshControls(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1581616336_423c799e55$17(Audioplayer_1581616336_423c799e55 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$audioItem = audioitem;
    }

    final Audioplayer_1581616336_423c799e55 this$0;
    final AudioItem val$audioItem;
}
