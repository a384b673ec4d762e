/*
 * A Runnable that dismisses dialog 3 of the owning Audio472457 and shows a long toast saying track
 * info could not be fetched.
 */
package com.draderen.guccimaneofflinealbums;

import android.widget.Toast;

final class Audio472457_TrackInfoErrorRunnable implements Runnable {

    final Audio472457 owner;

    Audio472457_TrackInfoErrorRunnable(final Audio472457 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
