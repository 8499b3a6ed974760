/*
 * Shows the track-info dialog for an item using only its title and description. It closes the wait
 * dialog, stops blinking, and clears pending lookup state and every other track field. It then
 * refreshes the playlist and sets showingTrackInfo before showing the dialog.
 */
package com.jalvomex.nadadering.pubgoffline;

final class Audio453998_ShowTrackInfoRunnable implements Runnable {
	final Audio453998 screen;
	final AudioItem item;

	Audio453998_ShowTrackInfoRunnable(Audio453998 screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void run() {
		screen.removeDialog(Audio453998.WAIT_DIALOG_ID);
		screen.stopBlink();
		screen.infoTask = null; screen.trackInfoItem = null; screen.trackInfoScrollY = 0;
		screen.trackTitle = item.title;
		screen.trackArtist = "";
		screen.trackAlbum = "";
		screen.trackYear = "";
		screen.trackShoutcast = "";
		screen.trackDescription = item.description;
		screen.refreshPlaylistView();
		screen.showingTrackInfo = true;
		screen.showDialog(Audio453998.TRACK_INFO_DIALOG_ID);
	}
}
