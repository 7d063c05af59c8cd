package com.melvetia.lagu_rohani_terbaru;

import android.app.Dialog;

/**
 * The player screen under another name: its own fields and methods map onto Audioplayer's.
 */
public class Audioplayer_1581616524_9b0822a8d7 extends Audioplayer {
    String errorMessage;
    String detailsPath;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsComment;
    String detailsName;
    boolean detailsReady;

    void onTrackDownloaded(AudioItem item, LoadResult result) {
        trackInfoError = errorMessage;
        access$3300(this, item, result);
    }

    void clearAudioItemDialogData() {
        access$5300(this);
    }

    void updateMetaData() {
        infoTitle = detailsTitle == null || detailsTitle.isEmpty() ? detailsName : detailsTitle;
        infoArtist = detailsArtist;
        infoAlbum = detailsAlbum;
        infoComment = detailsComment.isEmpty() ? detailsPath : detailsComment;
        access$5100(this);
    }

    void cycleColorStates() {
        access$5500(this);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            infoDialogShowing = detailsReady;
        }
    }

    @Override
    Callbacks.DownloadListener createDownloadListener(AudioItem item) {
        return new AudioItemDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable createItemInfoRunnable(AudioItem item) {
        return new AudioItemDialogRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new AudioItemToastRunnable(this);
    }
}
