package com.PriraRex.MRSong;

/**
 * Receives remote track info for one item on behalf of the activity.
 */
final class Audio524436$16 implements RemoteTrackInfoTask.ResultListener {
	final Audio524436 audio;
	final AudioItem item;

	Audio524436$16(Audio524436 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoReady(AudioResult result) {
		audio.showTrackInfoFromResult(item, result);
	}

	@Override
	public final void onInfoError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned html; other errors are dropped.
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
}
