/*
 * Closes its dialog when clicked; kind only changes the type the dialog is called through.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final int kind;
    public final Dialog dialog;

    public DismissClickListener(Dialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View ignoredView) {
        switch (this.kind) {
            case 0:
                this.dialog.dismiss();
                return;
            case 1:
                this.dialog.dismiss();
                return;
            // Any kind other than 0 or 1 needs the dialog to be an androidx.mediarouter.app.f, or
            // the cast throws ClassCastException.
            default:
                ((androidx.mediarouter.app.f) this.dialog).dismiss();
        }
    }
}
