package com.jalvomex.nadadering.pubgoffline;

import android.widget.Toast;

final class Audio453998_TrackInfoErrorRunnable implements Runnable {
	final Audio453998 screen;

	Audio453998_TrackInfoErrorRunnable(Audio453998 screen) {
		this.screen = screen;
	}

	/**
	 * Closes dialog 3 and shows a long toast, since a duration of 1 means LENGTH_LONG.
	 */
	@Override
	public final void run() {
		screen.removeDialog(3);
		Toast.makeText(screen, R.string.unable_to_get_track_info, 1).show();
	}
}
