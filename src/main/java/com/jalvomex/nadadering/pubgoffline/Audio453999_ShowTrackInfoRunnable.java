/*
 * Shows track info for one item on the screen using only its title and description, with the
 * artist, year, album and stream fields left blank. It closes dialog 3, stops the blinking, clears
 * the lookup state, refreshes the playlist view, and then opens dialog 2 with showingTrackInfo
 * set.
 */
package com.jalvomex.nadadering.pubgoffline;

final class Audio453999_ShowTrackInfoRunnable implements Runnable {
    final Audio453999 screen;
    final AudioItem item;

    Audio453999_ShowTrackInfoRunnable(Audio453999 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        this.screen.stopBlinking();
        // The finished lookup is forgotten and the scroll reset before the fields are set.
        this.screen.trackInfoTask = null;
        this.screen.trackInfoItem = null;
        this.screen.trackInfoScrollY = 0;
        this.screen.trackInfoTitle = this.item.title;
        this.screen.trackInfoArtist = "";
        this.screen.trackInfoYear = "";
        this.screen.trackInfoAlbum = "";
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.item.description;
        this.screen.refreshPlaylistView();
        this.screen.showingTrackInfo = true;
        this.screen.showDialog(2);
    }
}
