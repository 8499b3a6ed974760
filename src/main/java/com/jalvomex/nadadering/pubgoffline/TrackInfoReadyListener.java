/*
 * Takes a track-info result and copies its artist, album and year onto the screen, along with the
 * item's title and description. It then resets the pending lookup state, refreshes the list and
 * shows dialog 2.
 */
package com.jalvomex.nadadering.pubgoffline;

final class TrackInfoReadyListener implements TrackInfoListener {

	final Audio454003 screen;
	final AudioItem item;

	TrackInfoReadyListener(Audio454003 screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		screen.removeDialog(3);
		screen.stopTitleBlink();
		screen.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings
		// rather than left unchanged.
		if(trackInfo != null) {
			screen.trackInfoArtist = trackInfo.artist;
			screen.trackInfoAlbum = trackInfo.album;
			screen.trackInfoYear = trackInfo.year;
		} else {
			screen.trackInfoArtist = "";
			screen.trackInfoAlbum = "";
			screen.trackInfoYear = "";
		}
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = item.description;
		screen.refreshList();
		screen.showingTrackInfo = true;
		screen.infoTask = null; screen.gettingTrackInfoItem = null; screen.trackInfoScrollY = 0;
		screen.showDialog(2);
	}
}
