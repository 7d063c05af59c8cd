/*
 * Subclass of Audioplayer that only replaces the info-filling step. Its static fillInfoView copies
 * the detail fields onto the inherited info fields, with the year going into infoGenre, and then
 * calls Audioplayer's version. onPrepareDialog makes dialog 2's showing state follow
 * detailsLoaded, and the create methods return this class's $16 to $19 objects.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.Dialog;

/**
 * The player screen under another name: its own fields and methods map onto Audioplayer's.
 */
public class Audioplayer_1581616459_10dde1bb29 extends Audioplayer {
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailYear;
    String detailComment;
    String detailPath;
    boolean detailsLoaded;

    static void fillInfoView(Audioplayer_1581616459_10dde1bb29 owner) {
        owner.infoTitle = owner.detailTitle;
        owner.infoArtist = owner.detailArtist;
        owner.infoAlbum = owner.detailAlbum;
        owner.infoGenre = owner.detailYear;
        // detailComment must not be null here; an empty comment falls back to detailPath, and a
        // non-empty comment is shown as is.
        owner.infoComment = owner.detailComment.isEmpty() ? owner.detailPath : owner.detailComment;
        Audioplayer.fillInfoView(owner);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            infoDialogShowing = detailsLoaded;
        }
    }

    @Override
    Callbacks.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1581616459_10dde1bb29$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1581616459_10dde1bb29$17(this, item);
    }

    @Override
    Runnable createItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1581616459_10dde1bb29$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1581616459_10dde1bb29$19(this);
    }
}
