package com.jalvomex.nadadering.pubgoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup, the task the screens keep while dialog 3 shows and cancel when it is closed.
 * Results reach the listener on the main thread; a cancelled task delivers nothing.
 */
abstract class MetadataTask<P> extends AsyncTask<P, String, Object> {

    /** Reads title, artist, album and year from a retriever whose data source is set. */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        if (year == null && date != null && date.matches("\\d{4}.*")) {
            year = date.substring(0, 4);
        }
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), artist,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // release() declares IOException in some SDKs only.
        }
    }
}
