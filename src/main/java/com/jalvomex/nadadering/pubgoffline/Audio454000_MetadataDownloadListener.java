package com.jalvomex.nadadering.pubgoffline;

/**
 * Metadata listener bound to one AudioItem, so a successful fetch shows info for the item it was
 * started for.
 */
final class Audio454000_MetadataDownloadListener implements LiveMetadataTask.DownloadListener {
    final Audio454000 screen;
    final AudioItem item;

    Audio454000_MetadataDownloadListener(Audio454000 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url in lastBadHtml; any other error code is dropped
        // with nothing stored.
        if (code == LiveMetadataTask.ERROR_BAD_STATUS_LINE || code == LiveMetadataTask.ERROR_NOT_STATUS_PAGE) {
            this.screen.lastBadHtml = url;
        }
    }

    @Override
    public final void onSuccess(ShoutcastMetadata metadata) {
        this.screen.showTrackInfo(this.item, metadata);
    }
}
