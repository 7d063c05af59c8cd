/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.widget.Toast;

final class Audioplayer_1581616427_4948480f2f$19 implements Runnable {
	final Audioplayer_1581616427_4948480f2f activity;
	
	Audioplayer_1581616427_4948480f2f$19(Audioplayer_1581616427_4948480f2f activity){
		this.activity = activity;
	}
	
	@Override
	public final void run(){
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
