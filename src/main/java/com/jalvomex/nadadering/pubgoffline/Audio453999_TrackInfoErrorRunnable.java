package com.jalvomex.nadadering.pubgoffline;

import android.widget.Toast;

/**
 * Ends a failed track-info lookup by closing dialog 3 and showing a long toast; the screen's
 * track-info fields and lookup state are left as they were.
 */
final class Audio453999_TrackInfoErrorRunnable implements Runnable {
    final Audio453999 screen;

    Audio453999_TrackInfoErrorRunnable(Audio453999 screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        Toast.makeText(this.screen,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
