package com.jalvomex.nadadering.pubgoffline;

final class Audio453998_ShowTrackInfoRunnable implements Runnable {
	final Audio453998 this$0;
	final AudioItem val$item;

	Audio453998_ShowTrackInfoRunnable(Audio453998 audio453998, AudioItem audioitem) {
		this$0 = audio453998;
		val$item = audioitem;
	}

	/**
	 * Shows the track dialog with only the item's own title and description, leaving the artist,
	 * album and year blank.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopBlink();
		this$0.infoTask = null; this$0.trackInfoItem = null; this$0.trackInfoScrollY = 0;
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.refreshPlaylistView();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
