/*
 * Reports a failed track-info lookup on the Audio453998 screen; it holds no item, so no track
 * field or lookup state is changed.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.widget.Toast;

final class Audio453998_TrackInfoErrorRunnable implements Runnable {
	final Audio453998 screen;

	Audio453998_TrackInfoErrorRunnable(Audio453998 screen) {
		this.screen = screen;
	}

	/**
	 * Closes the wait dialog and shows a long toast.
	 */
	@Override
	public final void run() {
		screen.removeDialog(Audio453998.WAIT_DIALOG_ID);
		Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
