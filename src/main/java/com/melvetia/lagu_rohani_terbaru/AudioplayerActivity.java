/*
 * Subclass of Audioplayer whose static helpers copy this screen's own fields into the inherited
 * ones and then call the inherited routine. onLoadResult sets trackInfoError before
 * readDownloadedTrackInfo runs, and applyTrackFields sets the five info fields before
 * fillInfoView. The four create methods supply this class's own listener and runnable objects, and
 * onPrepareDialog ties dialog 2's showing state to trackInfoLoaded.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.Dialog;

/**
 * The player screen under another name: its own fields and methods map onto Audioplayer's.
 */
public class AudioplayerActivity extends Audioplayer {
    String errorMessage;
    String trackTitle;
    String artist;
    String album;
    String genre;
    String extra;
    String path;
    boolean trackInfoLoaded;

    static void onLoadResult(AudioplayerActivity activity, AudioItem item, LoadResult result) {
        activity.trackInfoError = activity.errorMessage;
        readDownloadedTrackInfo(activity, item, result);
    }

    static void clearTrackFields(AudioplayerActivity activity) {
        clearInfo(activity);
    }

    static void applyTrackFields(AudioplayerActivity activity) {
        activity.infoTitle = activity.trackTitle;
        activity.infoArtist = activity.artist;
        activity.infoAlbum = activity.album;
        activity.infoGenre = activity.genre;
        // extra must not be null here; an empty extra falls back to path, so extra "" with path
        // "/a.mp3" shows "/a.mp3".
        activity.infoComment = activity.extra.isEmpty() ? activity.path : activity.extra;
        fillInfoView(activity);
    }

    static void refreshTrackView(AudioplayerActivity activity) {
        refreshControls(activity);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only dialog 2 is adjusted, and only after super has prepared it.
        if (id == 2) {
            infoDialogShowing = trackInfoLoaded;
        }
    }

    @Override
    Callbacks.DownloadListener createDownloadListener(AudioItem item) {
        return new AudioplayerActivity$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioplayerActivity$17(this, item);
    }

    @Override
    Runnable createItemInfoRunnable(AudioItem item) {
        return new AudioplayerActivity$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new AudioplayerActivity$19(this);
    }
}
