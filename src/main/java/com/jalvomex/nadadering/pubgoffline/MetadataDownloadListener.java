package com.jalvomex.nadadering.pubgoffline;

/**
 * Receives Shoutcast metadata for one item and hands it to the screen.
 */
final class MetadataDownloadListener implements LiveMetadataTask.DownloadListener {

	final Audio454003 screen;
	final AudioItem item;

	MetadataDownloadListener(Audio454003 screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public void onSuccess(ShoutcastMetadata result) {
		screen.showTrackInfo(item, result);
	}

	@Override
	public void onError(String url, int code) {
		// Only these error codes keep the url.
		switch (code) {
			// Only codes -3 and -1 store the url in lastBadHtml. All other codes are ignored.
			case LiveMetadataTask.ERROR_BAD_STATUS_LINE:
			case LiveMetadataTask.ERROR_NOT_STATUS_PAGE:
				screen.lastBadHtml = url;
				break;
		}
	}
}
