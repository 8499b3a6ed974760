package com.jalvomex.nadadering.pubgoffline;

/**
 * Fills in and shows the track info dialog once track info has been looked up.
 */
final class Audio454001_TrackInfoReadyListener implements TrackInfoListener {
final AudioItem item;
final Audio454001 owner;

   Audio454001_TrackInfoReadyListener( Audio454001 owner, AudioItem item )
      {
      this.owner = owner;
      this.item = item;
      }

@Override
public final void onTrackInfo( TrackInfo trackInfo ) {
   // Dialog 3 is removed before dialog 2 is shown, so the two never show at the same time.
   owner.removeDialog( 3 );
   owner.stopTimeBlink();
   owner.trackInfoTitle = item.title;
   if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
   } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
   }
   // Always cleared, since a track lookup gives no stream metadata.
   owner.trackInfoShoutcast = "";
   owner.trackInfoDescription = item.description;
   owner.refreshPlaylistView();
   owner.showingTrackInfo = true;
   owner.currentTask = null; owner.pendingItem = null; owner.trackInfoScrollY = 0;
   owner.showDialog( 2 );
}

}
