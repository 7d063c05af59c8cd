/*
 * Shows the info dialog for an item with only its title and location filled in, leaving artist,
 * album, genre and comment empty; unlike the TrackInfo path, it refreshes the controls before
 * filling the fields and setting the visible flag.
 */
package com.melvetia.lagu_rohani_terbaru;

final class Audioplayer_1581616427_4948480f2f$18 implements Runnable {
	final Audioplayer_1581616427_4948480f2f activity;
	final AudioItem item;
	
	Audioplayer_1581616427_4948480f2f$18(Audioplayer_1581616427_4948480f2f activity, AudioItem audioItem){
		this.activity = activity;
		item = audioItem;
	}
	
	@Override
	public final void run(){
        activity.removeDialog(3);
        Audioplayer_1581616427_4948480f2f.clearInfo(activity);
        Audioplayer_1581616427_4948480f2f.refreshControls(activity);
        
        activity.trackInfoTitle = item.title;
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoLocation = item.path;

        Audioplayer_1581616427_4948480f2f.fillInfoView(activity);
        activity.trackInfoVisible = true;
        
        activity.showDialog(2);
	}
}
