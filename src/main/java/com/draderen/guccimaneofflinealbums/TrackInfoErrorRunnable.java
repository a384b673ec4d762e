/*
 * Runnable that closes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.draderen.guccimaneofflinealbums;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio472459 activity;
    
    TrackInfoErrorRunnable(final Audio472459 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
