/*
 * Subclass of Audioplayer whose instance methods wrap the inherited static helpers. onTrackLoaded
 * puts errorMessage into trackInfoError before readDownloadedTrackInfo runs. setTrackInfoText
 * copies its six track fields, with the year going into infoGenre, onto the inherited info fields
 * before fillInfoView. onPrepareDialog makes dialog 2's showing state follow trackInfoShown.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.Dialog;

/**
 * The player screen under another name: its own fields and methods map onto Audioplayer's.
 */
public class Audioplayer_1581616389_cbad8a0d53 extends Audioplayer {
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean trackInfoShown;

    void onTrackLoaded(AudioItem item, LoadResult result) {
        // Set first so the value is already in place when the inherited reader runs.
        trackInfoError = errorMessage;
        readDownloadedTrackInfo(this, item, result);
    }

    void clearTrackInfo() {
        clearInfo(this);
    }

    void setTrackInfoText() {
        infoTitle = trackTitle;
        infoArtist = trackArtist;
        infoAlbum = trackAlbum;
        // The genre slot shows the year; every field is copied as is, nulls included.
        infoGenre = trackYear;
        infoComment = trackComment;
        infoDescription = trackDescription;
        fillInfoView(this);
    }

    void setToggleStates() {
        refreshControls(this);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            infoDialogShowing = trackInfoShown;
        }
    }

    @Override
    Callbacks.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1581616389_cbad8a0d53$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1581616389_cbad8a0d53$17(this, item);
    }

    @Override
    Runnable createItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1581616389_cbad8a0d53$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1581616389_cbad8a0d53$19(this);
    }
}
