/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast; the activity's track info
 * fields are left untouched.
 */
package com.PriraRex.MRSong;

import android.widget.Toast;

final class Audio524438_TrackInfoFailedRunnable implements Runnable {
	
	final Audio524438 audio;
	
	Audio524438_TrackInfoFailedRunnable(Audio524438 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
