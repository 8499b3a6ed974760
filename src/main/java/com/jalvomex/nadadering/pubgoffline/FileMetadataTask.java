/*
 * Reads a track's tags on a background thread and hands them to the listener on the main thread.
 * doInBackground picks the MediaMetadataRetriever data-source form from the URI's scheme, reads
 * the tags through MetadataTask.readTrackInfo, and releases the retriever in every case.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its URI: an http(s) URL, a file:// URI or a path.
 */
class FileMetadataTask extends MetadataTask<String> {

    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The listener receives null when reading failed.
        listener.onTrackInfo((TrackInfo) result);
    }
}
