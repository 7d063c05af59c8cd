package com.melvetia.lagu_rohani_terbaru;

/**
 * Fills the track info fields from the fetched metadata and then shows dialog 2 in place of dialog
 * 3.
 */
final class Audioplayer_1581616427_4948480f2f$17 implements TrackInfoCallback {
	final Audioplayer_1581616427_4948480f2f this$0;
	final AudioItem val$item;
	
	Audioplayer_1581616427_4948480f2f$17(Audioplayer_1581616427_4948480f2f this$0, AudioItem audioItem){
		this.this$0 = this$0;
		val$item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
        this$0.removeDialog(3);
        Audioplayer_1581616427_4948480f2f.clearInfo(this$0);
        
        this$0.trackInfoTitle = val$item.title;
        // With no metadata, the fields are cleared so values from a previously shown track do not
        // carry over.
        if (trackInfo != null) {
        	this$0.trackInfoArtist = trackInfo.artist;
        	this$0.trackInfoAlbum = trackInfo.album;
        	this$0.trackInfoGenre = trackInfo.genre;
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoGenre = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoLocation = val$item.path;

        Audioplayer_1581616427_4948480f2f.fillInfoView(this$0);
        this$0.trackInfoVisible = true;
        Audioplayer_1581616427_4948480f2f.refreshControls(this$0);
        
        // Shown last, after trackInfoVisible is set and every field is filled.
        this$0.showDialog(2);
	}
}
