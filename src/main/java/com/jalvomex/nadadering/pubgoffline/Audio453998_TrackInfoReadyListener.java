package com.jalvomex.nadadering.pubgoffline;

final class Audio453998_TrackInfoReadyListener implements TrackInfoListener {
	final Audio453998 this$0;
	final AudioItem val$item;

	Audio453998_TrackInfoReadyListener(Audio453998 audio453998, AudioItem audioitem) {
		this$0 = audio453998;
		val$item = audioitem;
	}

	/**
	 * Fills the track fields from the looked-up info and then shows dialog 2. Dialog 3 is removed
	 * first.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.stopBlink();
		this$0.trackTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.refreshPlaylistView();
		this$0.showingTrackInfo = true;
		this$0.infoTask = null; this$0.trackInfoItem = null; this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
	}

}
