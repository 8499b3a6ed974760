package com.jalvomex.nadadering.pubgoffline;

import android.widget.Toast;

final class Audio454000$19 implements Runnable {
    final Audio454000 this$0;

    Audio454000$19(Audio454000 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        // Removes progress dialog 3 and only tells the user with a long toast; no info dialog
        // follows.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0,
                R.string.unable_to_get_track_info, 1).show();
    }
}
