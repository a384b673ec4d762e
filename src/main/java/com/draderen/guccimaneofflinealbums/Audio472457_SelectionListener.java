/*
 * Carries one AudioItem through a SelectionDialog for Audio472457, so the activity's handler
 * learns which item the result belongs to.
 */
package com.draderen.guccimaneofflinealbums;

import android.content.DialogInterface;

final class Audio472457_SelectionListener implements SelectionDialog.SelectionListener {

    final AudioItem item;
    final Audio472457 owner;

    Audio472457_SelectionListener(final Audio472457 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(final DialogResult result) {
        // On a pick, SelectionDialog calls onButtonClick before onResult, so selectedValue already
        // holds the option when this handler runs.
        owner.handleSelectionResult(item, result);
    }

    @Override
    public final void onButtonClick(final String value, final int code) {
        // Only the positive and neutral buttons store the value; other codes leave selectedValue
        // unchanged.
        if ((code == DialogInterface.BUTTON_POSITIVE) || (code == DialogInterface.BUTTON_NEUTRAL)) owner.selectedValue = value;
    }
}
