/*
 * Closes dialog 3 on the screen and shows a long toast saying track info could not be obtained.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio454003 screen;

	TrackInfoErrorRunnable(Audio454003 screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		screen.removeDialog(3);
		Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
