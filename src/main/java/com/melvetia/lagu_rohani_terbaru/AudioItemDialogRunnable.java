/*
 * Runnable that closes dialog 3 on the player and opens dialog 2 with details built only from the
 * audio item's path and title, leaving every tag field empty.
 */
package com.melvetia.lagu_rohani_terbaru;

final class AudioItemDialogRunnable implements Runnable {
AudioItemDialogRunnable(Audioplayer_1581616524_9b0822a8d7 listener, AudioItem item) {
    this.listener = listener;
    this.item = item;
}

final Audioplayer_1581616524_9b0822a8d7 listener;

// Required when getting track info
final AudioItem item;

@Override
public final void run() {
    listener.removeDialog(3);
    listener.clearAudioItemDialogData();
    listener.refreshControls();
    listener.detailsPath = item.path;
    // No track info: the text fields are cleared.
    listener.detailsTitle = "";
    listener.detailsArtist = "";
    listener.detailsAlbum = "";
    listener.detailsComment = "";
    listener.detailsName = item.title;
    listener.updateMetaData();
    // detailsReady is raised only after every details field is filled and updateMetaData has run,
    // and dialog 2 is shown last.
    listener.detailsReady = true;
    listener.showDialog(2);
}
}
