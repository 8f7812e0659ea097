/*
 * Hands a remote result for its item, null included, to audio.showTrackInfo; on an error it can
 * only set lastBadHtml, and it keeps no state beyond the activity and the item.
 */
package com.PriraRex.MRSong;

final class Audio524438_TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
	
	final Audio524438 audio;
	final AudioItem item;
	
	Audio524438_TrackInfoResultListener(Audio524438 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo trackinfo) {
		audio.showTrackInfo(item, trackinfo);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL, so it is not asked again; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) audio.lastBadHtml = url;
	}
}
