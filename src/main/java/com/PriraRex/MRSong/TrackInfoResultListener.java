package com.PriraRex.MRSong;

final class TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
	final private Audio524437 audio;
	final private AudioItem item;
	
	TrackInfoResultListener(Audio524437 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo) {
		audio.showStreamInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int resultCode) {
		// The URL is recorded only for result codes -3 and -1; other codes leave lastBadHtml
		// unchanged.
		if (resultCode == -3 || resultCode == -1) {
			audio.lastBadHtml = url;
		}
	}
}
