package com.draderen.guccimaneofflinealbums;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be obtained.
 */
final class Audio472457$19 implements Runnable {

    final Audio472457 owner;

    Audio472457$19(final Audio472457 audio472457) {
        owner = audio472457;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
