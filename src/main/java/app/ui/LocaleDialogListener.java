/*
 * Saves the language picked in a two-item dialog and restarts the activity to apply it.
 */
package app.ui;

import android.content.DialogInterface;

import pl.qualezo.pl.MainActivity;

/**
 * Position 1 means "en" and any other position "pl". Picking the language already in use returns
 * early, so nothing is stored and the activity is not recreated.
 */
@SuppressWarnings("all") public final class LocaleDialogListener implements DialogInterface.OnClickListener { public final MainActivity activity; public LocaleDialogListener(MainActivity a) { activity = a; } @Override public final void onClick(DialogInterface d, int w) { String locale; if (w==1) {locale="en";}else {locale="pl";};if(locale.equals(activity.loadLanguage())){return;};activity.getSharedPreferences("24dubstep-player",MainActivity.MODE_PRIVATE).edit().putString("locale",locale).apply();activity.recreate(); } }
