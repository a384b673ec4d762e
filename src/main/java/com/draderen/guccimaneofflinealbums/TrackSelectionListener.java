package com.draderen.guccimaneofflinealbums;

import android.content.DialogInterface;

/**
 * Ties one AudioItem to its track dialog's callbacks so results reach Audio472459 together with
 * that item.
 */
final class TrackSelectionListener implements SelectionDialog.SelectionListener {
    final Audio472459 activity;
    final AudioItem item;

    TrackSelectionListener(final Audio472459 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final DialogResult result) {
        this.activity.handleSelectionResult(this.item, result);
    }

    // Only the neutral and positive buttons update the remembered value
    @Override
    public final void onButtonClick(final String value, final int code) {
        // Any other code leaves selectedValue unchanged.
        if (code == DialogInterface.BUTTON_NEUTRAL) {
            this.activity.selectedValue = value;
        } else if (code == DialogInterface.BUTTON_POSITIVE) {
            this.activity.selectedValue = value;
        }
    }
}
