/*
 * Removes a promotion row from its container when its close control is tapped.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import pl.qualezo.pl.MainActivity;

/**
 * Sets promoDismissed on the activity before detaching the row from the container.
 */
@SuppressWarnings("all") public final class RemoveViewClickListener implements View.OnClickListener { public final MainActivity activity; public final LinearLayout container; public final LinearLayout row; public RemoveViewClickListener(MainActivity a, LinearLayout c, LinearLayout r) { activity = a; container = c; row = r; } @Override public final void onClick(View v) { activity.promoDismissed=true;container.removeView(row); } }
