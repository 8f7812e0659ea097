package com.PriraRex.MRSong;

final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
	final private Audio524437 audio;
	final private AudioItem item;
	
	TrackInfoResultListener(Audio524437 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult audioResult) {
		audio.onTrackInfoResult(item, audioResult);
	}

	@Override
	public final void onResponse(String html, int resultCode) {
		// The raw response is kept only for result codes -3 and -1; other codes leave lastBadHtml
		// unchanged.
		if (resultCode == -3 || resultCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
