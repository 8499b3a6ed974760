package com.jalvomex.nadadering.pubgoffline;

/**
 * Forwards live metadata results for one item to the activity.
 */
final class Audio453998_MetadataDownloadListener implements LiveMetadataTask.DownloadListener {
	final Audio453998 this$0;
	final AudioItem val$item;

	Audio453998_MetadataDownloadListener(Audio453998 audio453998, AudioItem audioitem) {
		this$0 = audio453998;
		val$item = audioitem;
	}

	@Override
	public final void onSuccess(ShoutcastMetadata shoutcastmetadata) {
		this$0.showTrackInfo(val$item, shoutcastmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 record the response body, and all other codes are ignored.
		switch(i) {
		case -3:
		case -1:
			this$0.lastBadHtml = s;
			break;
		}
	}

}
