/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.widget.Toast;

final class Audio454001_TrackInfoErrorRunnable implements Runnable {
final Audio454001 screen;

   Audio454001_TrackInfoErrorRunnable( Audio454001 screen )
      {
      this.screen = screen;
      }

@Override
public final void run() {
   screen.removeDialog( 3 );
   Toast.makeText( screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
}

}
