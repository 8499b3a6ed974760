package com.jalvomex.nadadering.pubgoffline;

final class Audio453999$18 implements Runnable {
    final Audio453999 this$0;
    final AudioItem val$item;

    Audio453999$18(Audio453999 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Fallback path: shows the dialog with only name and description, every track field empty.
        this.this$0.removeDialog(3);
        Audio453999.clearTrackInfoProgress(this.this$0);
        // Views refresh here before the fields are set, unlike the listener path, and
        // trackInfoLoaded is still unchanged at this point.
        Audio453999.updateTrackInfoViews(this.this$0);
        this.this$0.infoName = this.val$item.name;
        this.this$0.infoArtist = "";
        this.this$0.infoTitle = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoExtra = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio453999.applyTrackInfoFields(this.this$0);
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
