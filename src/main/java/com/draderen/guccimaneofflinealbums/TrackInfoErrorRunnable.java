package com.draderen.guccimaneofflinealbums;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio472459 outer;
    
    TrackInfoErrorRunnable(final Audio472459 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
