package com.jalvomex.nadadering.pubgoffline;

/**
 * Receives the results of a track metadata download.
 */
final class Audio454001_MetadataDownloadListener implements LiveMetadataTask.DownloadListener {
final Audio454001 screen;
final AudioItem item;

   Audio454001_MetadataDownloadListener( Audio454001 screen, AudioItem item )
      {
      this.screen = screen;
      this.item = item;
      }

@Override
public final void onSuccess( final ShoutcastMetadata metadata ) {
	   screen.showTrackInfo( item, metadata );
}

@Override
public final void onError( String url, int code ) {
	   // Only codes -3 and -1 store the url; every other code is ignored.
	   switch (code) {
	   case LiveMetadataTask.ERROR_BAD_STATUS_LINE:
	   case LiveMetadataTask.ERROR_NOT_STATUS_PAGE:
		   // Keeps the last url reported with these codes so the screen can reuse it later.
		   screen.lastHtml = url;
		   break;
	   }
}
}
