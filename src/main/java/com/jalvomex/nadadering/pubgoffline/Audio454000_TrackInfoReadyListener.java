package com.jalvomex.nadadering.pubgoffline;

final class Audio454000$17 implements TrackInfoListener {
    final Audio454000 this$0;
    final AudioItem val$item;

    Audio454000$17(Audio454000 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // Progress is cleared before the fields are filled, so progress and the filled info are
        // never shown together.
        this.this$0.stopBlinking();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoYear = trackInfo.year;
            this.this$0.trackInfoAlbum = trackInfo.album;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoAlbum = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistView();
        // Marked showing, and the finished lookup forgotten, before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
    }
}
