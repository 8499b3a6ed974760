package com.jalvomex.nadadering.pubgoffline;

import android.widget.Toast;

final class Audio453998_TrackInfoErrorRunnable implements Runnable {
	final Audio453998 this$0;

	Audio453998_TrackInfoErrorRunnable(Audio453998 audio453998) {
		this$0 = audio453998;
	}

	/**
	 * Closes dialog 3 and shows a long toast, since a duration of 1 means LENGTH_LONG.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
