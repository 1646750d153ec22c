/*
 * Handles four settings buttons, chosen by kind, each casting target to the type it needs. Kind 0
 * opens a promotion link, kind 1 applies an equalizer preset and kind 2 switches the equalizer and
 * its panel on or off. Any other kind toggles audio sync of the lights.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.emoji2.text.Promotion;

import pl.qualezo.pl.MainActivity;

/**
 * Each preset gives five gains, and an unknown name falls back to all zeros. Only min(preset
 * length, band count) bands are written, so with three bands "Dubstep" stores 9, 4 and -1.
 * Applying a preset always sets eq-on to true. The sync toggle first removes any posted audioSyncTicker,
 * so only one copy is queued. When sync turns on, it sends brightness progress + 1, so progress 0
 * requests 1, then posts the ticker. The link is opened only if it is https with a host, and
 * errors are ignored.
 */
@SuppressWarnings("all") public final class SettingsClickListener implements View.OnClickListener { public final int kind; public final MainActivity activity; public final Object target; public SettingsClickListener(MainActivity a, Object t, int k) { kind = k; activity = a; target = t; } @Override public final void onClick(View v) { switch(kind){ case 0: { Promotion promo = (Promotion) target; try { Uri target = Uri.parse(promo.url); if ("https".equalsIgnoreCase(target.getScheme()) && target.getHost() != null) { activity.startActivity(new Intent(Intent.ACTION_VIEW, target)); } } catch (Exception ignored) { } break; } case 1: { String preset = (String) target; int[] gains; if(preset.equals("Bass")){gains=new int[]{8,5,1,0,-1};}else{if(preset.equals("Dubstep")){gains=new int[]{9,4,-1,3,5};}else{if(preset.equals("Chill")){gains=new int[]{-2,1,2,2,-1};}else{gains=new int[]{0,0,0,0,0};}}};SharedPreferences.Editor editor=activity.getSharedPreferences("radio-player",MainActivity.MODE_PRIVATE).edit();for(int i=0;i<Math.min(gains.length,activity.eqBandLabels.length);i++){editor.putInt("eq-"+i,gains[i]);}editor.putBoolean("eq-on",true).apply();activity.startEqualizer(); break; } case 2: { LinearLayout panel = (LinearLayout) target; boolean on=activity.getSharedPreferences("radio-player",MainActivity.MODE_PRIVATE).getBoolean("eq-on",false);activity.getSharedPreferences("radio-player",MainActivity.MODE_PRIVATE).edit().putBoolean("eq-on",!on).apply();activity.equalizerToggleButton.setText(activity.localize("Korektor graficzny  \u00b7  "+(!on?"w\u0142\u0105czony":"wy\u0142\u0105czony")));panel.setVisibility(!on?View.VISIBLE:View.GONE);activity.startEqualizer();break; } default: { Button button = (Button) target; activity.audioSync=!activity.audioSync;button.setText(activity.localize("Synchronizacja audio \u00b7 "+(activity.audioSync?"W\u0141\u0104CZONA":"WY\u0141\u0104CZONA")));activity.uiHandler.removeCallbacks(activity.audioSyncTicker); if (activity.audioSync){activity.requestLightState(activity.brightnessSeekBar.getProgress()+1,true);activity.uiHandler.post(activity.audioSyncTicker);}}}} }
