package com.jalvomex.nadadering.pubgoffline;

/**
 * Shows the track info dialog without looked-up track info.
 */
final class Audio454001_ShowTrackInfoRunnable implements Runnable {
final AudioItem item;
final Audio454001 owner;

   Audio454001_ShowTrackInfoRunnable( Audio454001 audio, AudioItem audioItem )
      {
      owner = audio;
      item = audioItem;
      }

@Override
public final void run() {
   owner.removeDialog( 3 );
   owner.stopTimeBlink();
   owner.currentTask = null; owner.pendingItem = null; owner.trackInfoScrollY = 0;
   owner.trackInfoTitle = item.title;
   owner.trackInfoArtist = "";
   owner.trackInfoAlbum = "";
   owner.trackInfoYear = "";
   owner.trackInfoShoutcast = "";
   owner.trackInfoDescription = item.description;
   owner.refreshPlaylistView();
   owner.showingTrackInfo = true;
   owner.showDialog( 2 );
}

}
