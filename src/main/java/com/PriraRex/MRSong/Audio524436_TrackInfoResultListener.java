/*
 * Forwards a remote result for its item to audio.showTrackInfo; errors may only set lastBadHtml.
 */
package com.PriraRex.MRSong;

/**
 * Receives remote track info for one item on behalf of the activity.
 */
final class Audio524436_TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
	final Audio524436 audio;
	final AudioItem item;

	Audio524436_TrackInfoResultListener(Audio524436 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo result) {
		// A null result is forwarded as is.
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL, so it is not asked again; other errors are dropped.
		switch (errorCode) {
		case -3:
		case -1:
			// Only the most recent such URL is held; a later failure replaces it.
			audio.lastBadHtml = url;
			break;
		}
	}
}
