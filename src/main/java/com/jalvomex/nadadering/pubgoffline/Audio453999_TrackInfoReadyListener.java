/*
 * Receives the result of a track-info lookup for one item and fills the screen's fields from it,
 * then opens dialog 2. Dialog 3 is closed and the blinking stopped first, and the lookup task,
 * item and scroll position are cleared afterwards, so the screen no longer tracks a pending lookup
 * once the dialog appears.
 */
package com.jalvomex.nadadering.pubgoffline;

final class Audio453999_TrackInfoReadyListener implements TrackInfoListener {
    final Audio453999 screen;
    final AudioItem item;

    Audio453999_TrackInfoReadyListener(Audio453999 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.screen.removeDialog(3);
        this.screen.stopBlinking();
        this.screen.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, but with blank artist, year and album, so only the
        // title and description carry content.
        if (trackInfo != null) {
            this.screen.trackInfoArtist = trackInfo.artist;
            this.screen.trackInfoYear = trackInfo.year;
            this.screen.trackInfoAlbum = trackInfo.album;
        } else {
            this.screen.trackInfoArtist = "";
            this.screen.trackInfoYear = "";
            this.screen.trackInfoAlbum = "";
        }

        // The stream field is always blank on this path, whatever the lookup returned.
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.item.description;
        this.screen.refreshPlaylistView();
        // Marked showing, and the finished lookup forgotten, before dialog 2 is shown.
        this.screen.showingTrackInfo = true;
        this.screen.trackInfoTask = null;
        this.screen.trackInfoItem = null;
        this.screen.trackInfoScrollY = 0;
        this.screen.showDialog(2);
    }
}
