/*
 * Subclass of Audioplayer whose instance methods wrap the inherited static helpers. Its create
 * methods return the named AudioItemDownloadListener, AudioItemTrackInfoCallback,
 * AudioItemDialogRunnable and AudioItemToastRunnable classes. updateMetaData fills title, artist,
 * album and comment, with fallbacks, before fillInfoView, and leaves infoGenre and infoDescription
 * as they were. onPrepareDialog makes dialog 2's showing state follow detailsReady.
 */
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
        readDownloadedTrackInfo(this, item, result);
    }

    void clearAudioItemDialogData() {
        clearInfo(this);
    }

    void updateMetaData() {
        // A null or empty detailsTitle falls back to detailsName, so "" with "track.mp3" shows
        // "track.mp3".
        infoTitle = detailsTitle == null || detailsTitle.isEmpty() ? detailsName : detailsTitle;
        infoArtist = detailsArtist;
        infoAlbum = detailsAlbum;
        // detailsComment must not be null here; an empty comment falls back to detailsPath.
        infoComment = detailsComment.isEmpty() ? detailsPath : detailsComment;
        fillInfoView(this);
    }

    void refreshControls() {
        refreshControls(this);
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
