/*
 * Subclass of Audioplayer that declares static helpers named like Audioplayer's but taking this
 * type. Each first rewrites inherited fields from this class's own and then calls the Audioplayer
 * version explicitly. onPrepareDialog sets dialog 2's showing state from showingInfo, and the
 * create methods return this class's $16 to $19 objects.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.Dialog;

/**
 * The player screen under another name: its own fields and methods map onto Audioplayer's.
 */
public class Audioplayer_1581616313_d5b48fd9f0 extends Audioplayer {
    String statusMessage;
    String infoPath;
    String infoYear;
    boolean showingInfo;

    static void readDownloadedTrackInfo(Audioplayer_1581616313_d5b48fd9f0 activity, AudioItem item, LoadResult result) {
        activity.trackInfoError = activity.statusMessage;
        // The Audioplayer qualifier is needed, because an unqualified call with this argument type
        // would pick this method again.
        Audioplayer.readDownloadedTrackInfo(activity, item, result);
    }

    static void fillInfoView(Audioplayer_1581616313_d5b48fd9f0 activity) {
        // infoGenre must not be null here; an empty genre takes infoYear, while a genre such as
        // "Rock" stays.
        activity.infoGenre = activity.infoGenre.isEmpty() ? activity.infoYear : activity.infoGenre;
        // infoComment is replaced by infoPath whatever it held before.
        activity.infoComment = activity.infoPath;
        Audioplayer.fillInfoView(activity);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            infoDialogShowing = showingInfo;
        }
    }

    @Override
    Callbacks.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1581616313_d5b48fd9f0$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1581616313_d5b48fd9f0$17(this, item);
    }

    @Override
    Runnable createItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1581616313_d5b48fd9f0$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1581616313_d5b48fd9f0$19(this);
    }
}
