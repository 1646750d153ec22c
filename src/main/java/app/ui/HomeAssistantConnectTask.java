/*
 * Runs a credential check off the UI thread and reports the result back on it.
 */
package app.ui;

import android.widget.Button;

import androidx.emoji2.text.HomeAssistantClient;

import pl.qualezo.pl.MainActivity;

/**
 * Any exception from haClient.connect becomes the error message. PlaylistRunnable is always posted with
 * the button, that error (null on success) and the client.
 */
@SuppressWarnings("all") public final class HomeAssistantConnectTask implements Runnable { public final MainActivity activity; public final HomeAssistantClient haClient; public final String user; public final String password; public final Button button; public HomeAssistantConnectTask(MainActivity a, HomeAssistantClient h, String u, String p, Button b) { activity = a; haClient = h; user = u; password = p; button = b; } @Override public final void run() { String error=null;try{haClient.connect(user,password);}catch(Exception e){error=e.getMessage();}activity.runOnUiThread(new PlaylistRunnable(activity,button,error,haClient)); } }
