/*
 * Subclass of Audioplayer that wraps the inherited static helpers in instance methods and
 * remembers the item last passed to createTrackInfoCallback or createItemInfoRunnable.
 * fillTrackDetailsFields falls back to that item's title, so one of those two methods must have
 * run first. It then fills the inherited info fields, leaving infoGenre untouched, before
 * fillInfoView.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.Dialog;

/**
 * The player screen under another name: its own fields and methods map onto Audioplayer's.
 */
public class Audioplayer_1581616408_ee1b28805d extends Audioplayer {
    String detailsFileName;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsComment;
    String detailsDescription;
    boolean showingTrackDetails;
    /**
     * Null until one of the two create methods has run.
     */
    private AudioItem detailsItem;

    void onTrackInfoDownloaded(AudioItem item, LoadResult result) {
        readDownloadedTrackInfo(this, item, result);
    }

    void clearTrackDetails() {
        clearInfo(this);
    }

    void fillTrackDetailsFields() {
        // Both null and empty titles count as missing, so detailsTitle "" with an item title of
        // "Song" shows "Song".
        infoTitle = detailsTitle == null || detailsTitle.isEmpty() ? detailsItem.title : detailsTitle;
        infoArtist = detailsArtist;
        infoAlbum = detailsAlbum;
        // detailsComment must not be null here; an empty comment falls back to detailsFileName.
        infoComment = detailsComment.isEmpty() ? detailsFileName : detailsComment;
        infoDescription = detailsDescription;
        fillInfoView(this);
    }

    void refreshControls() {
        refreshControls(this);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            infoDialogShowing = showingTrackDetails;
        }
    }

    @Override
    Callbacks.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1581616408_ee1b28805d$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        detailsItem = item;
        return new Audioplayer_1581616408_ee1b28805d$17(this, item);
    }

    @Override
    Runnable createItemInfoRunnable(AudioItem item) {
        detailsItem = item;
        return new Audioplayer_1581616408_ee1b28805d$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1581616408_ee1b28805d$19(this);
    }
}
