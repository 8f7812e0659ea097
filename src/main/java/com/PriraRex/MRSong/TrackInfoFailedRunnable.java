/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.PriraRex.MRSong;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final private Audio524437 audio;
	
	TrackInfoFailedRunnable(Audio524437 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}		
}
