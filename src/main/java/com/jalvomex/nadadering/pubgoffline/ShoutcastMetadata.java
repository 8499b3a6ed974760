package com.jalvomex.nadadering.pubgoffline;

/**
 * The status line of a SHOUTcast server's /7.html page:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public final class ShoutcastMetadata {

    /** The shared "nothing known" result; the screens compare with it by identity. */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    int currentListeners;
    /** 1 while a source is connected (shown as online), 0 otherwise. */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /** In kbit/s. */
    int bitrate;
    String songTitle = "";

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** Never null. */
    String getSongTitle() {
        return songTitle;
    }
}
