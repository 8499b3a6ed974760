package com.jalvomex.nadadering.pubgoffline;

final class Audio453998$18 implements Runnable {
	final Audio453998 this$0;
	final AudioItem val$item;

	Audio453998$18(Audio453998 audio453998, AudioItem audioitem) {
		this$0 = audio453998;
		val$item = audioitem;
	}

	/**
	 * Shows the track dialog with only the item's own title and description, leaving the artist,
	 * album and year blank.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio453998.access$5300(this$0);
		Audio453998.access$5500(this$0);
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		Audio453998.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
