/*
 * Copies a looked-up TrackInfo onto the screen, along with the item's title and description.
 * Artist, album and year become empty strings when the result is null. It then closes dialog 3,
 * clears the pending lookup and scroll position, refreshes the view and opens dialog 2.
 */
package com.jalvomex.nadadering.pubgoffline;

/**
 * Fills in and shows the track info dialog once track info has been looked up.
 */
final class Audio454001_TrackInfoReadyListener implements TrackInfoListener {
final AudioItem item;
final Audio454001 screen;

   Audio454001_TrackInfoReadyListener( Audio454001 screen, AudioItem item )
      {
      this.screen = screen;
      this.item = item;
      }

@Override
public final void onTrackInfo( TrackInfo trackInfo ) {
   screen.removeDialog( 3 );
   screen.stopTimeBlink();
   screen.trackInfoTitle = item.title;
   // A null result still opens the dialog, but with the three looked-up fields left blank.
   if (trackInfo != null) {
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
   screen.refreshPlaylistView();
   screen.showingTrackInfo = true;
   screen.currentTask = null; screen.pendingItem = null; screen.trackInfoScrollY = 0;
   screen.showDialog( 2 );
}

}
