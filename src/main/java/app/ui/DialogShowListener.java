/*
 * Runs when a dialog is shown. It always posts a task for the button, and when animate is set it
 * also brings the container and icon to full opacity, scale and resting position and starts each
 * animated item. The same items list is handed to DialogDismissListener, which runs the matching
 * step when the dialog closes.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import tasks.KindRunnable;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final boolean animate;
    public final LinearLayout container;
    public final ImageView icon;
    public final ArrayList items;
    public final Button button;
    public final Dialog dialog;

    public DialogShowListener(Button button, Dialog dialog, boolean animate, LinearLayout container, ImageView icon, ArrayList items) {
        this.button = button;
        this.dialog = dialog;
        this.animate = animate;
        this.container = container;
        this.icon = icon;
        this.items = items;
    }

    @Override
    public void onShow(final DialogInterface ignoredDialog) {
        // Posted on the button instead of run inline, so it runs on a later pass of the UI message
        // queue after onShow returns.
        this.button.post(new KindRunnable(this.dialog, 18, this.button));
        if (!this.animate) {
            return;
        }
        this.container.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(520).setInterpolator(new DecelerateInterpolator()).start();
        // The icon waits 110 ms and runs for 720 ms, so it ends at 830 ms, after the container's
        // 520 ms animation.
        this.icon.animate().alpha(1f).scaleX(1f).scaleY(1f).rotation(0f).setStartDelay(110).setDuration(720).setInterpolator(new DecelerateInterpolator()).start();
        // Mode 1 is the show step; DialogDismissListener passes 0 to the same items on dismiss.
        this.items.forEach(new AnimatorConsumer(1));
    }
}
