package com.draderen.guccimaneofflinealbums;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog that lists options. A pick reports its option as the value of the positive button and
 * then as the result; Cancel, or backing out, reports a cancelled result.
 */
public class SelectionDialog {
    public interface SelectionListener {
        void onResult(DialogResult result);

        void onButtonClick(String value, int which);
    }

    public static AlertDialog show(Context context, String title, final String[] options,
                                   final SelectionListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(options, (d, which) -> {
                    listener.onButtonClick(options[which], DialogInterface.BUTTON_POSITIVE);
                    listener.onResult(new DialogResult(false, which, options[which]));
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    listener.onButtonClick(null, which);
                    listener.onResult(new DialogResult(true, -1, null));
                })
                .setOnCancelListener(d -> listener.onResult(new DialogResult(true, -1, null)))
                .create();
        dialog.show();
        return dialog;
    }
}
