/*
 * Subclass of Audioplayer with static helpers named like the inherited ones but taking this type.
 * Each copies this class's own fields into the inherited ones before calling the Audioplayer
 * version explicitly. readDownloadedTrackInfo passes errorMessage on as trackInfoError, and
 * fillInfoView sets five info fields while leaving infoDescription as it was. onPrepareDialog
 * makes dialog 2's showing state follow trackInfoVisible.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.Dialog;

/**
 * The player screen under another name: its own fields and methods map onto Audioplayer's.
 */
public class Audioplayer_1581616427_4948480f2f extends Audioplayer {
    String errorMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoLocation;
    boolean trackInfoVisible;

    static void readDownloadedTrackInfo(Audioplayer_1581616427_4948480f2f activity, AudioItem item, LoadResult result) {
        activity.trackInfoError = activity.errorMessage;
        // Without the Audioplayer qualifier this call would select this method again.
        Audioplayer.readDownloadedTrackInfo(activity, item, result);
    }

    static void fillInfoView(Audioplayer_1581616427_4948480f2f activity) {
        activity.infoTitle = activity.trackInfoTitle;
        activity.infoArtist = activity.trackInfoArtist;
        activity.infoAlbum = activity.trackInfoAlbum;
        activity.infoGenre = activity.trackInfoGenre;
        // trackInfoComment must not be null here; an empty comment shows trackInfoLocation, so ""
        // with "/music/a.mp3" gives "/music/a.mp3".
        activity.infoComment = activity.trackInfoComment.isEmpty() ? activity.trackInfoLocation : activity.trackInfoComment;
        Audioplayer.fillInfoView(activity);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            infoDialogShowing = trackInfoVisible;
        }
    }

    @Override
    Callbacks.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1581616427_4948480f2f$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1581616427_4948480f2f$17(this, item);
    }

    @Override
    Runnable createItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1581616427_4948480f2f$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1581616427_4948480f2f$19(this);
    }
}
