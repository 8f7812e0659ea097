/*
 * Resets the activity for a plain info view. removeDialog(3) comes first and trackInfoTask and
 * trackInfoItem are dropped. Every field and showingTrackInfo are set before showDialog(2), so the
 * dialog opens with this item's values at scroll position 0.
 */
package com.PriraRex.MRSong;

/**
 * Shows dialog 2 with only the item's title and description, with every lookup field blank.
 */
final class Audio524434_ShowTrackInfoRunnable implements Runnable {
	final Audio524436 audio;
	final AudioItem item;

	Audio524434_ShowTrackInfoRunnable(Audio524436 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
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
