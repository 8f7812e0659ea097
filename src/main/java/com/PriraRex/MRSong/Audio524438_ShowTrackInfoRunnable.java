/*
 * Removes dialog 3 and drops trackInfoTask and pendingTrackItem. It blanks artist, album, year and
 * Shoutcast and takes title and description from the item. showingTrackInfo is set before
 * showDialog(2), so the dialog opens with these values at scroll position 0.
 */
package com.PriraRex.MRSong;

final class Audio524438_ShowTrackInfoRunnable implements Runnable {
	
	final Audio524438 audio;
	final AudioItem item;
	
	Audio524438_ShowTrackInfoRunnable(Audio524438 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
