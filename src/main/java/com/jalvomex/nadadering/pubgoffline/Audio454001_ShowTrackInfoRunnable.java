/*
 * Resets the screen's track info to a plain form holding only the item's title and description. It
 * clears artist, album, year and the pending lookup, resets the scroll position to 0, then closes
 * dialog 3, refreshes the playlist view and opens dialog 2.
 */
package com.jalvomex.nadadering.pubgoffline;

/**
 * Shows the track info dialog without looked-up track info.
 */
final class Audio454001_ShowTrackInfoRunnable implements Runnable {
final AudioItem item;
final Audio454001 screen;

   Audio454001_ShowTrackInfoRunnable( Audio454001 screen, AudioItem item )
      {
      this.screen = screen;
      this.item = item;
      }

@Override
public final void run() {
   screen.removeDialog( 3 );
   screen.stopTimeBlink();
   screen.currentTask = null; screen.pendingItem = null; screen.trackInfoScrollY = 0;
   screen.trackInfoTitle = item.title;
   screen.trackInfoArtist = "";
   screen.trackInfoAlbum = "";
   screen.trackInfoYear = "";
   screen.trackInfoShoutcast = "";
   screen.trackInfoDescription = item.description;
   screen.refreshPlaylistView();
   screen.showingTrackInfo = true;
   screen.showDialog( 2 );
}

}
