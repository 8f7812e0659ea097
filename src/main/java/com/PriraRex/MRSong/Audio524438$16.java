package com.PriraRex.MRSong;

final class Audio524438$16 implements RemoteTrackInfoTask.ResultListener {
	
	final Audio524438 audio;
	final AudioItem item;
	
	Audio524438$16(Audio524438 audio524438, AudioItem audioitem) {
		audio = audio524438;
		item = audioitem;
	}
	
	@Override
	public final void onResult(AudioResult audioresult) {
		audio.showTrackInfo(item, audioresult);
	}
	
	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message; other errors are ignored.
		if (i == -3 || i == -1) audio.lastBadHtml = s;
	}
}
