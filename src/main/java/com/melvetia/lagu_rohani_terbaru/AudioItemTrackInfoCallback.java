/*
 * Track-info callback for one audio item: it closes dialog 3 and fills the player's details from
 * the item's path and title. When track info is given, it also fills the title, artist and album
 * from it. It then marks the details ready, refreshes the controls and opens dialog 2.
 */
package com.melvetia.lagu_rohani_terbaru;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
AudioItemTrackInfoCallback(Audioplayer_1581616524_9b0822a8d7 listener, AudioItem item) {
    this.listener = listener;
    this.item = item;
}

final Audioplayer_1581616524_9b0822a8d7 listener;

// Required when getting track info
final AudioItem item;

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    listener.removeDialog(3);
    listener.clearAudioItemDialogData();
    listener.detailsPath = item.path;
    // Without track info, the text fields are cleared.
    if (trackInfo != null) {
        listener.detailsTitle = trackInfo.title;
        listener.detailsArtist = trackInfo.artist;
        listener.detailsAlbum = trackInfo.album;
    }
    else { 
        listener.detailsTitle = "";
        listener.detailsArtist = "";
        listener.detailsAlbum = "";
    }
    // The comment field is blank here whether or not track info arrived.
    listener.detailsComment = "";
    listener.detailsName = item.title;
    listener.updateMetaData();
    listener.detailsReady = true;
    // Controls are refreshed only after the details are filled and marked ready.
    listener.refreshControls();
    listener.showDialog(2);
}
}
