package com.jalvomex.nadadering.pubgoffline;

final class Audio454000$18 implements Runnable {
    final Audio454000 this$0;
    final AudioItem val$item;

    Audio454000$18(Audio454000 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Fallback path: shows the dialog with only name and description, every track field empty.
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        // The finished lookup is forgotten and the scroll reset before the fields are set.
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
