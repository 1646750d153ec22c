/*
 * Passes every item in the shared list to AnimatorConsumer mode 0 when the dialog is dismissed,
 * undoing DialogShowListener's mode 1.
 */
package app.ui;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final ArrayList items;

    public DialogDismissListener(ArrayList items) {
        this.items = items;
    }

    @Override
    public void onDismiss(final DialogInterface ignoredDialog) {
        this.items.forEach(new AnimatorConsumer(0));
    }
}
