package com.jalvomex.nadadering.pubgoffline;

/**
 * Metadata listener bound to one AudioItem, so a successful fetch shows info for the item it was
 * started for.
 */
final class Audio454000$16 implements LiveMetadataTask.DownloadListener {
    final Audio454000 this$0;
    final AudioItem val$item;

    Audio454000$16(Audio454000 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other error code is dropped
        // with nothing stored.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = message;
        }
    }

    @Override
    public final void onSuccess(ShoutcastMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }
}
