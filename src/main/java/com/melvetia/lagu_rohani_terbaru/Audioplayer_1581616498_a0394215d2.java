/*
 * Subclass of Audioplayer whose instance methods wrap the inherited static helpers. onTrackLoaded
 * passes lastErrorMessage on as trackInfoError before readDownloadedTrackInfo runs.
 * updateTrackInfo copies six track fields onto the inherited info fields, with the year going into
 * infoGenre, and then calls fillInfoView. onPrepareDialog makes dialog 2's showing state follow
 * trackInfoAvailable.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.Dialog;

/**
 * The player screen under another name: its own fields and methods map onto Audioplayer's.
 */
public class Audioplayer_1581616498_a0394215d2 extends Audioplayer {
    String lastErrorMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoDescription;
    boolean trackInfoAvailable;

    void onTrackLoaded(AudioItem item, LoadResult result) {
        // Assigned before the read so that the inherited reader finds it already set.
        trackInfoError = lastErrorMessage;
        readDownloadedTrackInfo(this, item, result);
    }

    void resetTrackInfo() {
        clearInfo(this);
    }

    void updateTrackInfo() {
        infoTitle = trackInfoTitle;
        infoArtist = trackInfoArtist;
        infoAlbum = trackInfoAlbum;
        infoGenre = trackInfoYear;
        infoComment = trackInfoComment;
        infoDescription = trackInfoDescription;
        fillInfoView(this);
    }

    void refreshControls() {
        // The argument selects the inherited static refreshControls rather than this no-argument
        // method, so the call does not recurse.
        refreshControls(this);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            infoDialogShowing = trackInfoAvailable;
        }
    }

    @Override
    Callbacks.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1581616498_a0394215d2$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1581616498_a0394215d2$17(this, item);
    }

    @Override
    Runnable createItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1581616498_a0394215d2$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1581616498_a0394215d2$19(this);
    }
}
