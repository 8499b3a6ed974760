package com.jalvomex.nadadering.pubgoffline;

/**
 * Forwards live metadata results for one item to the activity.
 */
final class Audio453998_MetadataDownloadListener implements LiveMetadataTask.DownloadListener {
	final Audio453998 screen;
	final AudioItem item;

	Audio453998_MetadataDownloadListener(Audio453998 screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onSuccess(ShoutcastMetadata shoutcastmetadata) {
		screen.showTrackInfo(item, shoutcastmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 record the response body, and all other codes are ignored.
		switch(i) {
		case -3:
		case -1:
			screen.lastBadHtml = s;
			break;
		}
	}

}
