/*
 * Fallback that shows the info dialog for an item with only its path and title and every metadata
 * field blank, closing dialog 3 and opening dialog 2 as the metadata callback does.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616313_d5b48fd9f0$18 implements Runnable {
    final Audioplayer_1581616313_d5b48fd9f0 activity;
    final AudioItem item;

    Audioplayer_1581616313_d5b48fd9f0$18(Audioplayer_1581616313_d5b48fd9f0 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1581616313_d5b48fd9f0.clearInfo(activity);
        // Same steps as the metadata callback, except that refreshControls runs before the fields are
        // filled.
        Audioplayer_1581616313_d5b48fd9f0.refreshControls(activity);
        activity.infoPath = item.path;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoGenre = "";
        activity.infoTitle = item.title;
        Audioplayer_1581616313_d5b48fd9f0.fillInfoView(activity);
        // Set before showDialog, so the activity treats the info view as showing once the dialog
        // opens.
        activity.showingInfo = true;
        activity.showDialog(2);
    }
}
