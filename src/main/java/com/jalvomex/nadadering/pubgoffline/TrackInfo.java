package com.jalvomex.nadadering.pubgoffline;

/**
 * The tags of one track; each may be null.
 */
public final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
