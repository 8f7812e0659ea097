/*
 * Receives a TrackInfoTask result for one item. It removes dialog 3, drops trackInfoTask and fills
 * the activity's track info fields from the result and the item. Only then does it clear
 * pendingTrackItem and call showDialog(2), so the dialog opens with the new values.
 */
package com.PriraRex.MRSong;

final class Audio524438_TrackInfoLoadedListener implements TrackInfoListener {
	
	final Audio524438 audio;
	final AudioItem item;
	
	Audio524438_TrackInfoLoadedListener(Audio524438 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * A null trackinfo clears artist, album and year, so values from an earlier track never show.
	 * The Shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		}
		else {
			// Empty strings rather than null, matching the fields set in the other branch.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// A new result starts at the top of the dialog.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
