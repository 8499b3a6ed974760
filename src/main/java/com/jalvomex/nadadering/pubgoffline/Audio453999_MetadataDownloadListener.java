package com.jalvomex.nadadering.pubgoffline;

/**
 * Metadata listener bound to one AudioItem, so a successful fetch shows info for the item the
 * request was made for.
 */
final class Audio453999_MetadataDownloadListener implements LiveMetadataTask.DownloadListener {
    final Audio453999 screen;
    final AudioItem item;

    Audio453999_MetadataDownloadListener(Audio453999 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Codes -3 and -1 are the only ones that keep the url in lastBadHtml; any other error
        // code is dropped with nothing stored.
        if (code == LiveMetadataTask.ERROR_BAD_STATUS_LINE || code == LiveMetadataTask.ERROR_NOT_STATUS_PAGE) {
            this.screen.lastBadHtml = url;
        }
    }

    @Override
    public final void onSuccess(ShoutcastMetadata metadata) {
        this.screen.showTrackInfo(this.item, metadata);
    }
}
