package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616336_423c799e55$18 implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1581616336_423c799e55.clearInfo(this$0);
        // The same path as the info callback but with no metadata, so only the title and location
        // are filled in.
        Audioplayer_1581616336_423c799e55.refreshControls(this$0);
        this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoLocation = val$audioItem.path;
        Audioplayer_1581616336_423c799e55.fillInfoView(this$0);
        this$0.infoAvailable = true;
        this$0.showDialog(2);
    }

    Audioplayer_1581616336_423c799e55$18(Audioplayer_1581616336_423c799e55 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$audioItem = audioitem;
    }

    final Audioplayer_1581616336_423c799e55 this$0;
    final AudioItem val$audioItem;
}
