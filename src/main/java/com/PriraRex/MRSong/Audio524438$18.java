package com.PriraRex.MRSong;

final class Audio524438$18 implements Runnable {
	
	final Audio524438 audio;
	final AudioItem item;
	
	Audio524438$18(Audio524438 audio524438, AudioItem audioitem) {
		audio = audio524438;
		item = audioitem;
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
