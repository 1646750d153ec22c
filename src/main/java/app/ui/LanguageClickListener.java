/*
 * Routes the two language buttons of a dialog to the activity's applyLocale.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import pl.qualezo.pl.MainActivity;

/**
 * Kind 0 applies "pl" and any other kind applies "en". Either way the dialog is passed along with
 * the code.
 */
@SuppressWarnings("all") public final class LanguageClickListener implements View.OnClickListener { public final int kind; public final MainActivity activity; public final Dialog dialog; public LanguageClickListener(MainActivity a, Dialog d, int k) { kind = k; activity = a; dialog = d; } @Override public final void onClick(View v) { switch(kind){ case 0: { activity.applyLocale(dialog,"pl"); break; } default: { activity.applyLocale(dialog,"en");}}} }
