/*
 * Callback that fills Audio524437's track-info fields from a TrackInfo result and the item, clears
 * the pending task and item, then swaps dialog 3 for dialog 2.
 */
package com.PriraRex.MRSong;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final private Audio524437 audio;
	final private AudioItem item;
	
	TrackInfoLoadedListener(Audio524437 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// A new result starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
