package com.draderen.guccimaneofflinealbums;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports the failure in a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio472461 activity;

	TrackInfoErrorRunnable(final Audio472461 audio472461) {
		activity = audio472461;
	}

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog.
		activity.removeDialog(3);
		Toast.makeText(activity,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
