/*
 * Fills the screen's track-info fields from the item's title and description alone, leaving
 * artist, album, year and Shoutcast empty. It then clears the pending lookup state, refreshes the
 * list and shows dialog 2.
 */
package com.jalvomex.nadadering.pubgoffline;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio454003 screen;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio454003 screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public void run() {
		screen.removeDialog(3);
		screen.stopTitleBlink();
		screen.infoTask = null; screen.gettingTrackInfoItem = null; screen.trackInfoScrollY = 0;
		screen.trackInfoTitle = item.title;
		screen.trackInfoArtist = "";
		screen.trackInfoAlbum = "";
		screen.trackInfoYear = "";
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = item.description;
		screen.refreshList();
		screen.showingTrackInfo = true;
		screen.showDialog(2);
	}

}
