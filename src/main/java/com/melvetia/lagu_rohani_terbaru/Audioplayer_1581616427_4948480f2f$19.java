package com.melvetia.lagu_rohani_terbaru;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1581616427_4948480f2f$19 implements Runnable {
	final Audioplayer_1581616427_4948480f2f this$0;
	
	Audioplayer_1581616427_4948480f2f$19(Audioplayer_1581616427_4948480f2f this$0){
		this.this$0 = this$0;
	}
	
	@Override
	public final void run(){
        // Dialog 3 is removed before the toast so it is not left open after the failure.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
