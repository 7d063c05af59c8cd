package com.melvetia.lagu_rohani_terbaru;

/**
 * Fallback that shows the info dialog with just the item's path and title and all metadata empty.
 */
final class Audioplayer_1581616313_d5b48fd9f0$18 implements Runnable {
    final Audioplayer_1581616313_d5b48fd9f0 this$0;
    final AudioItem val$a;

    Audioplayer_1581616313_d5b48fd9f0$18(Audioplayer_1581616313_d5b48fd9f0 activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1581616313_d5b48fd9f0.clearInfo(this$0);
        // Same steps as the metadata callback, except that refreshControls runs before the fields are
        // filled.
        Audioplayer_1581616313_d5b48fd9f0.refreshControls(this$0);
        this$0.infoPath = val$a.path;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoGenre = "";
        this$0.infoTitle = val$a.title;
        Audioplayer_1581616313_d5b48fd9f0.fillInfoView(this$0);
        this$0.showingInfo = true;
        this$0.showDialog(2);
    }
}
