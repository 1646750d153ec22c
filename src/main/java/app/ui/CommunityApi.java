/*
 * Talks to a community voting endpoint for two fixed channels. fetchState GETs the current song,
 * reaction, vote cookie and token into a CommunityState, and sendVote POSTs a +1 or -1 vote with
 * that state's cookie and token, returning a fresh state. Both use openChannel for a configured
 * connection and readBody for a size-capped body, and always disconnect. The volatile static
 * fields carry visualizer output that VisualizerProcessor replaces whole and versions through
 * spectrumVersion.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommunityApi {
    /**
     * The writer assigns new arrays instead of filling these, so a reader holding one reference
     * sees a single consistent frame.
     */
    public static volatile float[] spectrum = new float[VisualizerProcessor.BANDS];
    public static volatile byte[] waveform = new byte[VisualizerProcessor.WAVE_POINTS];
    public static volatile int spectrumVersion;
    public static volatile boolean visualizerEnabled;

    public static CommunityState fetchState(String channel) throws IOException, JSONException {
        // Only these two channels are accepted; openChannel checks them again.
        if (!"dubstep".equals(channel) && !"chillstep".equals(channel))
            throw new IllegalArgumentException("Nieznany kanał.");
        HttpURLConnection connection = openChannel(channel);
        try {
            connection.setRequestMethod("GET");
            // Sends the request; the cookie and body are read after it.
            int code = connection.getResponseCode();
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                // Keeps only the part before the first ';', e.g. "radio_voter=abc; Path=/" becomes
                // "radio_voter=abc"; any other name or over 160 characters becomes empty, which
                // disables voting.
                cookie = cookie.split(";", 2)[0].trim();
                if (!cookie.startsWith("radio_voter=") || cookie.length() > 160) cookie = "";
            }
            else cookie = "";
            // The body is parsed before the status check so error responses can supply their own
            // message; a non-JSON body throws JSONException.
            JSONObject json = new JSONObject(readBody(connection, code));
            if (code < 200 || code >= 300)
                return new CommunityState(channel, "", "", "", "", json.optString("error", "Playlisty są chwilowo niedostępne."), "", false);
            JSONObject current = json.optJSONObject("current");
            JSONObject song = current == null ? null : current.optJSONObject("song");
            String songId = song == null ? "" : song.optString("id", "");
            String csrf = json.optString("csrf", "");
            // Voting needs the server flag plus a song id, a cookie and a token of at least 24
            // characters.
            boolean canVote = json.optBoolean("canVote", false) && !songId.isEmpty() && !cookie.isEmpty() && csrf.length() >= 24;
            return new CommunityState(channel, songId, json.optString("reaction", ""), cookie, csrf,
                json.optString("message", "Reakcja zmienia playlistę utworu w radiu."), "", canVote);
        } finally {
            connection.disconnect();
        }
    }

    public static CommunityState sendVote(CommunityState state, int value) throws IOException, JSONException {
        // A null state, a non-voting state or a value other than 1 or -1 returns a non-voting
        // state without any network call; a null state falls back to the "dubstep" channel.
        if (state == null || !state.canVote || (value != 1 && value != -1))
            return new CommunityState(state == null ? "dubstep" : state.channel, "", "", "", "", "Poczekaj na aktualne dane utworu i playlist.", "", false);
        HttpURLConnection connection = openChannel(state.channel);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-Vote-Token", state.csrfToken);
            connection.setRequestProperty("Cookie", state.cookie);
            byte[] payload = new JSONObject()
                .put("channel", state.channel)
                .put("song_id", state.songId)
                .put("value", value)
                .toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            // The stream is closed before getResponseCode reads the reply.
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int code = connection.getResponseCode();
            JSONObject json = new JSONObject(readBody(connection, code));
            // On failure the song, reaction, cookie and token are kept, but canVote is false.
            if (code < 200 || code >= 300)
                return new CommunityState(state.channel, state.songId, state.reaction, state.cookie, state.csrfToken,
                    json.optString("error", "AzuraCast nie potwierdził zmiany playlisty."), "", false);
            JSONObject confirmed = json.optJSONObject("confirmed");
            // The confirmation text appears only when confirmed.confirmed is true, e.g. playlist
            // "Night" with weight 5 ends in "Night, waga 5.".
            String result = (confirmed == null || !confirmed.optBoolean("confirmed", false))
                ? ""
                : "AzuraCast potwierdził: " + confirmed.optString("playlist", "playlistę")
                + ", waga " + confirmed.optInt("weight", 0) + ".";
            return new CommunityState(state.channel, state.songId, json.optString("reaction", ""), state.cookie, state.csrfToken,
                json.optString("error", ""), result, json.optBoolean("canVote", false));
        } finally {
            connection.disconnect();
        }
    }

    public static HttpURLConnection openChannel(String channel) throws IOException {
        if (!"dubstep".equals(channel) && !"chillstep".equals(channel))
            throw new IllegalArgumentException("Nieznany kanał.");
        HttpURLConnection connection = (HttpURLConnection) new URL("https://radio.example/community.php?channel=" + channel).openConnection();
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(7000);
        // With redirects off, a 3xx reply reaches the caller as a non-2xx code.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "Official Radio Player Android App");
        connection.setRequestProperty("Cache-Control", "no-store");
        return connection;
    }

    public static String readBody(HttpURLConnection connection, int code) throws IOException {
        // Codes 400 and up read the error stream, which may be null; that case yields "{}".
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) return "{}";
        try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // Odpowiedź ograniczona do 256 KiB.
                if (output.size() + read > 262144)
                    throw new IllegalStateException("Odpowiedź serwera jest zbyt duża.");
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
