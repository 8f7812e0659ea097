package com.PriraRex.MRSong;

import android.widget.Toast;

final class Audio524438$19 implements Runnable {
	
	final Audio524438 audio;
	
	Audio524438$19(Audio524438 audio524438) {
		audio = audio524438;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
