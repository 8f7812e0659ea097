/*
 * Leaves trackInfoTask, the track info fields and showingTrackInfo as they were, so no info dialog
 * follows; the toast is shown for Toast.LENGTH_LONG.
 */
package com.PriraRex.MRSong;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the lookup failed.
 */
final class Audio524434_TrackInfoFailedRunnable implements Runnable {
	final Audio524436 audio;

	Audio524434_TrackInfoFailedRunnable(Audio524436 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
