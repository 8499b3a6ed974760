package com.jalvomex.nadadering.pubgoffline;

final class Audio453999$17 implements TrackInfoListener {
    final Audio453999 this$0;
    final AudioItem val$item;

    Audio453999$17(Audio453999 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // The progress state is cleared before the fields are filled, so progress and the filled
        // info are never shown together.
        Audio453999.clearTrackInfoProgress(this.this$0);
        this.this$0.infoName = this.val$item.name;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoTitle = trackInfo.title;
            this.this$0.infoAlbum = trackInfo.album;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoTitle = "";
            this.this$0.infoAlbum = "";
        }

        this.this$0.infoExtra = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio453999.applyTrackInfoFields(this.this$0);
        // Marked loaded before the views refresh so updateTrackInfoViews sees the final state.
        this.this$0.trackInfoLoaded = true;
        Audio453999.updateTrackInfoViews(this.this$0);
        this.this$0.showDialog(2);
    }
}
