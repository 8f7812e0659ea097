package com.PriraRex.MRSong;

final class Audio524438$16 implements RemoteTrackInfoTask.ResultListener {
	
	final Audio524438 audio;
	final AudioItem item;
	
	Audio524438$16(Audio524438 audio524438, AudioItem audioitem) {
		audio = audio524438;
		item = audioitem;
	}
	
	@Override
	public final void onResult(TrackInfo trackinfo) {
		audio.showTrackInfo(item, trackinfo);
	}
	
	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 record the URL, so it is not asked again; other errors are ignored.
		if (i == -3 || i == -1) audio.lastBadHtml = s;
	}
}
