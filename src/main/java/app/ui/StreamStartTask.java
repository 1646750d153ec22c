/*
 * Starts a stream off the UI thread and reports the outcome back on it.
 */
package app.ui;

import androidx.emoji2.text.HomeAssistantClient;

import pl.qualezo.pl.MainActivity;

/**
 * The second argument is true only when genre is exactly "chillstep". PlaybackMetricsRunnable is
 * posted whether or not the call threw, with a null error on success.
 */
@SuppressWarnings("all") public final class StreamStartTask implements Runnable { public final MainActivity activity; public final String name; public final String genre; public final int index; public final boolean flag; public StreamStartTask(MainActivity a, String n, String g, int i, boolean b) { activity = a; name = n; genre = g; index = i; flag = b; } @Override public final void run() { String errorMessage = null; try { new HomeAssistantClient(activity, 3).turnOnLight(name, "chillstep".equals(genre), index); } catch (Exception e) { errorMessage = e.getMessage(); } activity.runOnUiThread(new PlaybackMetricsRunnable(activity, flag, errorMessage, genre, 0)); } }
