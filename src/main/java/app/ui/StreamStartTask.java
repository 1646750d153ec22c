/*
 * Sets a light's colour and brightness off the UI thread and reports the outcome back on it.
 */
package app.ui;

import androidx.emoji2.text.HomeAssistantClient;

import pl.qualezo.pl.MainActivity;

/**
 * The second argument is true only when channel is exactly "chillstep". PlaybackMetricsRunnable is
 * posted whether or not the call threw, with a null error on success.
 */
@SuppressWarnings("all") public final class StreamStartTask implements Runnable { public final MainActivity activity; public final String entityId; public final String channel; public final int level; public final boolean showStatus; public StreamStartTask(MainActivity a, String e, String c, int l, boolean s) { activity = a; entityId = e; channel = c; level = l; showStatus = s; } @Override public final void run() { String errorMessage = null; try { new HomeAssistantClient(activity, 3).turnOnLight(entityId, "chillstep".equals(channel), level); } catch (Exception e) { errorMessage = e.getMessage(); } activity.runOnUiThread(new PlaybackMetricsRunnable(activity, showStatus, errorMessage, channel, 0)); } }
