/*
 * Handles the connect and forget buttons of the lighting panel, and the order of the constructor
 * arguments decides which one an instance serves. Connecting hands the entered credentials to a
 * background task. Forgetting wipes the stored secret, the keystore entry and the light selection.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.emoji2.text.HomeAssistantClient;

import java.security.KeyStore;

import pl.qualezo.pl.MainActivity;

/**
 * The constructor that takes the client before the fields sets kind 0 (forget), and the one that
 * takes the button first sets kind 1, handled by default (connect). Connecting trims the user name
 * but not the password, clears the password field before the task starts, and disables the button.
 * Forgetting ignores keystore errors, turns sync off and removes the pending audioSyncTicker callback.
 */
@SuppressWarnings("all") public final class HomeAssistantClickListener implements View.OnClickListener { public final int kind; public final MainActivity activity; public final HomeAssistantClient haClient; public final EditText userField; public final EditText passField; public final Button button; public HomeAssistantClickListener(MainActivity a, HomeAssistantClient h, EditText u, EditText p, Button b) { kind = 0; activity = a; haClient = h; userField = u; passField = p; button = b; } public HomeAssistantClickListener(MainActivity a, Button b, EditText u, EditText p, HomeAssistantClient h) { kind = 1; activity = a; button = b; userField = u; passField = p; haClient = h; } @Override public final void onClick(View v) { switch(kind){ default: { activity.haDescriptionView.setText(activity.localize("Sprawdzam po\u0142\u0105czenie z Home Assistant\u2026")); button.setEnabled(false);String user=userField.getText().toString().trim();String password=passField.getText().toString();passField.setText("");activity.networkExecutor.execute(new HomeAssistantConnectTask(activity,haClient,user,password,button));break; } case 0: { haClient.context.getSharedPreferences("radio-player",MainActivity.MODE_PRIVATE).edit().remove(HomeAssistantClient.SECRET).apply();KeyStore k;try{k=KeyStore.getInstance("AndroidKeyStore");k.load(null);if(k.containsAlias(HomeAssistantClient.KEY_ALIAS)){k.deleteEntry(HomeAssistantClient.KEY_ALIAS);}}catch(Exception ignored){};activity.audioSync=false;activity.uiHandler.removeCallbacks(activity.audioSyncTicker);activity.lightEntityId="";activity.lightList.clear();userField.setText("");passField.setText("");activity.refreshLightSpinner();activity.haDescriptionView.setText(activity.localize("Usuni\u0119to zaszyfrowane po\u0142\u0105czenie Home Assistant."));button.setText(activity.localize("Synchronizacja audio \u00b7 WY\u0141\u0104CZONA"));}}} }
