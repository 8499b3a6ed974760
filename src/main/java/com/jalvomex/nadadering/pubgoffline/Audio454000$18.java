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
        Audio454000.clearTrackInfoProgress(this.this$0);
        // Views refresh before the fields are set, unlike the listener path, and trackInfoLoaded
        // is still unchanged here.
        Audio454000.updateTrackInfoViews(this.this$0);
        this.this$0.infoName = this.val$item.name;
        this.this$0.infoArtist = "";
        this.this$0.infoTitle = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoExtra = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio454000.applyTrackInfoFields(this.this$0);
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
