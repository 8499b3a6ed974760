package com.jalvomex.nadadering.pubgoffline;

/**
 * Receives the tags read by AssetMetadataTask or FileMetadataTask, on the main thread.
 */
interface TrackInfoListener {

    /** info is null when the tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
