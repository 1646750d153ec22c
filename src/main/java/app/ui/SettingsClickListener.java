/*
 * Handles four settings buttons, chosen by kind, each casting target to the type it needs. Kind 0
 * opens a promotion link, kind 1 applies an equalizer preset and kind 2 switches the equalizer and
 * its panel on or off. Any other kind toggles audio sync of the lights.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.emoji2.text.x_2;

import pl.qualezo.pl.MainActivity;

/**
 * Each preset gives five gains, and an unknown name falls back to all zeros. Only min(preset
 * length, band count) bands are written, so with three bands "Dubstep" stores 9, 4 and -1.
 * Applying a preset always sets eq-on to true. The sync toggle first removes any posted uiCleanup,
 * so only one copy is queued. When sync turns on, it sends brightness progress + 1, so progress 0
 * requests 1, then posts the ticker. The link is opened only if it is https with a host, and
 * errors are ignored.
 */
@SuppressWarnings("all") public final class SettingsClickListener implements View.OnClickListener { public final int kind; public final MainActivity activity; public final Object target; public SettingsClickListener(MainActivity a, Object t, int k) { kind = k; activity = a; target = t; } @Override public final void onClick(View v) { switch(kind){ case 0: { x_2 promo = (x_2) target; int mode=MainActivity.DEFAULT_MODE; MainActivity t = activity; try { Uri target = Uri.parse((String) promo.g); if ("https".equalsIgnoreCase(target.getScheme()) && target.getHost() != null) { t.startActivity(new Intent(Intent.ACTION_VIEW, target)); } } catch (Exception ignored) { } break; } case 1: { String preset = (String) target; int mode=MainActivity.DEFAULT_MODE; MainActivity a = activity; int[] b; if(preset.equals("Bass")){b=new int[]{8,5,1,0,-1};}else{if(preset.equals("Dubstep")){b=new int[]{9,4,-1,3,5};}else{if(preset.equals("Chill")){b=new int[]{-2,1,2,2,-1};}else{b=new int[]{0,0,0,0,0};}}};SharedPreferences.Editor e=a.getSharedPreferences("radio-player",0).edit();for(int i=0;i<Math.min(b.length,a.eqBandLabels.length);i++){e.putInt(android.support.v4.media.c.c(i,"eq-"),b[i]);}e.putBoolean("eq-on",true).apply();a.startEqualizer(); break; } case 2: { View p = (LinearLayout) target; int mode=MainActivity.DEFAULT_MODE; MainActivity a = activity; boolean e=a.getSharedPreferences("radio-player",0).getBoolean("eq-on",false);a.getSharedPreferences("radio-player",0).edit().putBoolean("eq-on",!e).apply();a.equalizerToggleButton.setText(a.localize("Korektor graficzny  \u00b7  "+(!e?"w\u0142\u0105czony":"wy\u0142\u0105czony")));p.setVisibility(!e?View.VISIBLE:View.GONE);a.startEqualizer();break; } default: { Button b = (Button) target; MainActivity a = activity; MainActivityTicker c = a.uiCleanup; Handler r = a.uiHandler; a.pendingLaunch=!a.pendingLaunch;b.setText(a.localize("Synchronizacja audio \u00b7 "+(a.pendingLaunch?"W\u0141\u0104CZONA":"WY\u0141\u0104CZONA")));r.removeCallbacks(c); if (a.pendingLaunch){a.requestLightState(a.brightnessSeekBar.getProgress()+1,true);r.post(c);}}}} }
