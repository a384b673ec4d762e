/*
 * Relays a selection dialog's outcomes for one AudioItem to the activity that created it, passing
 * the final result along with that item.
 */
package com.draderen.guccimaneofflinealbums;

import android.content.DialogInterface;

final class AudioItemSelectionListener implements SelectionDialog.SelectionListener {
	private final AudioItem item;
	private final Audio472461 activity;

	AudioItemSelectionListener(final Audio472461 activity,
								final AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(final DialogResult dialogResult) {
		activity.handleSelectionResult(item, dialogResult);
	}

	@Override
	public final void onButtonClick(final String newValue, final int index) {
		// Neutral and positive clicks record the value on the activity; any other button index
		// leaves selectedValue as it was.
		if ((index == DialogInterface.BUTTON_NEUTRAL) ||
			(index == DialogInterface.BUTTON_POSITIVE)) {
			activity.selectedValue = newValue;
		}
	}
}
