/*
 * Serves as the TrackInfoTask listener for one item. On the result it removes dialog 3 and drops
 * trackInfoTask, writes the activity's track info fields from the result and the item, and then
 * opens dialog 2.
 */
package com.PriraRex.MRSong;

/**
 * Fills the track info fields from a lookup result and shows dialog 2.
 */
final class Audio524434_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio524436 audio;
	final AudioItem item;

	Audio524434_TrackInfoLoadedListener(Audio524436 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from an earlier track are never
		// shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Lookups through this listener never fill the Shoutcast field.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// A new result starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// trackInfoItem is dropped only after the fields are written, just before dialog 2 is
		// shown.
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
