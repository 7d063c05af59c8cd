/*
 * When TrackInfo arrives for one item, removes dialog 3, clears and refills the activity's track
 * info fields, marks them visible, refreshes the controls and then shows dialog 2.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616427_4948480f2f$17 implements TrackInfoCallback {
	final Audioplayer_1581616427_4948480f2f activity;
	final AudioItem item;
	
	Audioplayer_1581616427_4948480f2f$17(Audioplayer_1581616427_4948480f2f activity, AudioItem audioItem){
		this.activity = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
        activity.removeDialog(3);
        Audioplayer_1581616427_4948480f2f.clearInfo(activity);
        
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and genre left empty; title
        // and location always come from the item.
        if (trackInfo != null) {
        	activity.trackInfoArtist = trackInfo.artist;
        	activity.trackInfoAlbum = trackInfo.album;
        	activity.trackInfoGenre = trackInfo.genre;
        } else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoGenre = "";
        }
        // Comment is always cleared, whatever the TrackInfo holds.
        activity.trackInfoComment = "";
        activity.trackInfoLocation = item.path;

        Audioplayer_1581616427_4948480f2f.fillInfoView(activity);
        activity.trackInfoVisible = true;
        Audioplayer_1581616427_4948480f2f.refreshControls(activity);
        
        activity.showDialog(2);
	}
}
