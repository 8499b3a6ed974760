/*
 * Handles a TrackInfo lookup result for one AudioItem on the Audio453998 screen. Artist, album and
 * year come from the result, while title and description come from the item. A null result still
 * opens the dialog with those three fields blank, and the Shoutcast field is always cleared.
 */
package com.jalvomex.nadadering.pubgoffline;

final class Audio453998_TrackInfoReadyListener implements TrackInfoListener {
	final Audio453998 screen;
	final AudioItem item;

	Audio453998_TrackInfoReadyListener(Audio453998 screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	/**
	 * Fills the track fields from the looked-up info and then shows the track-info dialog. The wait
	 * dialog is removed first.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		screen.removeDialog(Audio453998.WAIT_DIALOG_ID);
		screen.stopBlink();
		screen.trackTitle = item.title;
		if (trackInfo != null) {
			screen.trackArtist = trackInfo.artist;
			screen.trackAlbum = trackInfo.album;
			screen.trackYear = trackInfo.year;
		} else {
			screen.trackArtist = "";
			screen.trackAlbum = "";
			screen.trackYear = "";
		}
		screen.trackShoutcast = "";
		screen.trackDescription = item.description;
		screen.refreshPlaylistView();
		screen.showingTrackInfo = true;
		screen.infoTask = null; screen.trackInfoItem = null; screen.trackInfoScrollY = 0;
		screen.showDialog(Audio453998.TRACK_INFO_DIALOG_ID);
	}

}
