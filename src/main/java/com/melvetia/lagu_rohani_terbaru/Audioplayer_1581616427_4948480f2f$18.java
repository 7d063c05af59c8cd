package com.melvetia.lagu_rohani_terbaru;

/**
 * Fallback that shows the track info dialog with only the title and location, clearing every
 * metadata field.
 */
final class Audioplayer_1581616427_4948480f2f$18 implements Runnable {
	final Audioplayer_1581616427_4948480f2f this$0;
	final AudioItem val$item;
	
	Audioplayer_1581616427_4948480f2f$18(Audioplayer_1581616427_4948480f2f this$0, AudioItem audioItem){
		this.this$0 = this$0;
		val$item = audioItem;
	}
	
	@Override
	public final void run(){
        // Dialog 3 is removed first so it does not stay on screen behind dialog 2.
        this$0.removeDialog(3);
        Audioplayer_1581616427_4948480f2f.clearInfo(this$0);
        Audioplayer_1581616427_4948480f2f.refreshControls(this$0);
        
        this$0.trackInfoTitle = val$item.title;
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoGenre = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoLocation = val$item.path;

        Audioplayer_1581616427_4948480f2f.fillInfoView(this$0);
        this$0.trackInfoVisible = true;
        
        this$0.showDialog(2);
	}
}
