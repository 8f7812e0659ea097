/*
 * Runnable that swaps dialog 3 for dialog 2 on the given Audio524437. Before showing it, it clears
 * the pending track-info task and item, blanks the other info fields and resets the scroll to the
 * top.
 */
package com.PriraRex.MRSong;

final class ShowTrackInfoRunnable implements Runnable {
	final private Audio524437 audio;
	final private AudioItem item;
	
	ShowTrackInfoRunnable(Audio524437 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows the track info dialog with only the item's own title and description.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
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
