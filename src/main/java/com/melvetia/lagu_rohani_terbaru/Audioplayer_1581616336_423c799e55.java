/*
 * Subclass of Audioplayer with static helpers named like the inherited ones but taking this type.
 * Each rewrites inherited fields from this class's own before calling the Audioplayer version by
 * name. readDownloadedTrackInfo sets trackInfoError from downloadError, fillInfoView always takes
 * infoGenre from infoYear, and dialog 2 shows according to infoAvailable.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.Dialog;

/**
 * The player screen under another name: its own fields and methods map onto Audioplayer's.
 */
public class Audioplayer_1581616336_423c799e55 extends Audioplayer {
    String downloadError;
    String infoYear;
    String infoLocation;
    boolean infoAvailable;

    static void readDownloadedTrackInfo(Audioplayer_1581616336_423c799e55 activity, AudioItem item, LoadResult result) {
        activity.trackInfoError = activity.downloadError;
        // Qualified so that the call does not resolve back to this method.
        Audioplayer.readDownloadedTrackInfo(activity, item, result);
    }

    static void fillInfoView(Audioplayer_1581616336_423c799e55 activity) {
        activity.infoGenre = activity.infoYear;
        // infoComment must not be null here; an empty comment becomes infoLocation, and a
        // non-empty one is kept.
        activity.infoComment = activity.infoComment.isEmpty() ? activity.infoLocation : activity.infoComment;
        Audioplayer.fillInfoView(activity);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            infoDialogShowing = infoAvailable;
        }
    }

    @Override
    Callbacks.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1581616336_423c799e55$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1581616336_423c799e55$17(this, item);
    }

    @Override
    Runnable createItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1581616336_423c799e55$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1581616336_423c799e55$19(this);
    }
}
