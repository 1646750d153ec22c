/*
 * Runs one of two background jobs, picked by kind, and always hands the outcome back to the
 * activity on the UI thread. Kind 0 fetches a promotion for the locale in value over HTTPS and
 * checks it field by field. It then posts the promotion, or null, through KindRunnable code 19.
 * Any other kind fetches community state for value through CommunityApi and posts it, with any
 * error message, through PlaylistRunnable.
 */
package app.ui;

import android.net.Uri;

import androidx.emoji2.text.Promotion;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import pl.qualezo.pl.MainActivity;
import pl.qualezo.pl.R;
import tasks.KindRunnable;

/**
 * Kind 0 contacts the server only when value is "pl" or "en" and the configured origin is https
 * with a host and no user info; otherwise null is still posted. Any failed check exits the labeled
 * block and leaves the result null. The body is read in 2048-byte chunks and capped at 16384
 * bytes: a 16384-byte body is kept, but a ninth chunk would reach 18432 and abandons it. A
 * promotion needs ok true, locale pl or en, a title of 1 to 200 characters, copy of at most 5000,
 * and an https url with a host. Exceptions yield null, and the connection is always disconnected.
 */
@SuppressWarnings("all") public final class PromoTask implements Runnable { public final int kind; public final MainActivity activity; public final String value; public PromoTask(MainActivity a, String v, int k) { kind = k; activity = a; value = v; } @Override public final void run() { switch(kind){ case 0: { Promotion result = null; if ("pl".equals(value) || "en".equals(value)) { HttpsURLConnection connection = null; try { fetch: { String origin = activity.getString(R.string.player_promo_origin); Uri originUri = Uri.parse(origin); if (!"https".equalsIgnoreCase(originUri.getScheme()) || originUri.getHost() == null || originUri.getUserInfo() != null) { break fetch; } URL url = new URL(origin + "/player-promo.php?locale=" + value); connection = (HttpsURLConnection) url.openConnection(); connection.setRequestMethod("GET"); connection.setConnectTimeout(2500); connection.setReadTimeout(2500); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Cache-Control", "no-store"); connection.setRequestProperty("User-Agent", "Official ExampleRadio Player Android App"); connection.setRequestProperty("Host", activity.getString(R.string.player_promo_host)); if (connection.getResponseCode() == 200) { try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[2048]; int read; while ((read = input.read(buffer)) != -1) { if (output.size() + read > 16384) break fetch; output.write(buffer, 0, read); } JSONObject payload = new JSONObject(output.toString(StandardCharsets.UTF_8.name())); if (payload.optBoolean("ok", false)) { JSONObject promotion = payload.optJSONObject("promotion"); if (promotion != null) { String promotionLocale = promotion.optString("locale", "").trim(); String title = promotion.optString("title", "").trim(); String copy = promotion.optString("copy", "").trim(); String target = promotion.optString("url", "").trim(); Uri targetUri = Uri.parse(target); if (("pl".equals(promotionLocale) || "en".equals(promotionLocale)) && !title.isEmpty() && title.length() <= 200 && copy.length() <= 5000 && "https".equalsIgnoreCase(targetUri.getScheme()) && targetUri.getHost() != null && !targetUri.getHost().isEmpty() && targetUri.getUserInfo() == null) { result = new Promotion(promotionLocale, title, copy, target); } } } } } } } catch (Exception ignored) { result = null; } finally { if (connection != null) connection.disconnect(); } } activity.runOnUiThread(new KindRunnable(activity, 19, result)); break; } default: { String errorMessage = null; CommunityState state = null; try { state = CommunityApi.fetchState(value); } catch (Exception e) { errorMessage = e.getMessage(); } activity.runOnUiThread(new PlaylistRunnable(activity, value, state, errorMessage));}}} }
