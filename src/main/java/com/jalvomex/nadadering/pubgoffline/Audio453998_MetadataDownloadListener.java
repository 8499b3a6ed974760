/*
 * Callback for a LiveMetadataTask download tied to one AudioItem on the Audio453998 screen.
 * Success passes the metadata to showTrackInfo, and certain failures store the failing url in the
 * screen's lastBadHtml field.
 */
package com.jalvomex.nadadering.pubgoffline;

final class Audio453998_MetadataDownloadListener implements LiveMetadataTask.DownloadListener {
	final Audio453998 screen;
	final AudioItem item;

	Audio453998_MetadataDownloadListener(Audio453998 screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onSuccess(ShoutcastMetadata metadata) {
		screen.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 record the url, and all other codes are ignored.
		switch(code) {
		case LiveMetadataTask.ERROR_BAD_STATUS_LINE:
		case LiveMetadataTask.ERROR_NOT_STATUS_PAGE:
			screen.lastBadHtml = url;
			break;
		}
	}

}
