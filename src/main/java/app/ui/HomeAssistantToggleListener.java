/*
 * Shows or hides the lighting panel, and on opening may queue a background refresh.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.emoji2.text.HomeAssistantClient;

import org.json.JSONObject;

import pl.qualezo.pl.MainActivity;
import tasks.KindRunnable;

/**
 * The new visibility is derived from the current one, so each tap flips it and the label follows.
 * Only on opening, and only if haClient.readSecret() returns an object with a non-empty "url", is
 * KindRunnable code 20 queued on networkExecutor. An exception while reading it simply skips the
 * refresh.
 */
@SuppressWarnings("all") public final class HomeAssistantToggleListener implements View.OnClickListener { public final MainActivity activity; public final LinearLayout panel; public final Button toggleButton; public final HomeAssistantClient haClient; public HomeAssistantToggleListener(MainActivity a, LinearLayout p, Button b, HomeAssistantClient h) { activity = a; panel = p; toggleButton = b; haClient = h; } @Override public final void onClick(View v) { boolean visible;panel.setVisibility((visible=panel.getVisibility()!=View.VISIBLE)?View.VISIBLE:View.GONE);toggleButton.setText(activity.localize(visible?"Oświetlenie · HOME ASSISTANT · OTWARTE":"Oświetlenie · HOME ASSISTANT"));if(visible){String url="";try{JSONObject b=haClient.readSecret();if(b!=null)url=b.optString("url","");}catch(Exception e){}if(!url.isEmpty())activity.networkExecutor.execute(new KindRunnable(activity,20,haClient));} }
}
