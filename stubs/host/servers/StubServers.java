// Stand-in server for the radio's stream, community.php and player-promo.php (tests and start example only).
package servers;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;
import org.json.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServers {
    public static final int DUBSTEP_HZ = 440, CHILLSTEP_HZ = 660, BITRATE_KBPS = 1411, METAINT = 16000;
    private static final int RATE = 44100, CHUNK = RATE / 10 * 4;
    private static final long TRACK_MS = 180_000; // each track plays 3 minutes, then the next of the list
    private static final Map<String, List<String>> TRACKS = Map.of(
        "dubstep", List.of("BassDrop — Track 1", "BassDrop — Track 2", "BassDrop — Track 3"),
        "chillstep", List.of("CalmFlow — Track 1", "CalmFlow — Track 2", "CalmFlow — Track 3"));
    private static final Map<String, String> voters = new HashMap<>(); // voter id -> csrf token
    private static final Map<String, Integer> votes = new HashMap<>(); // voter|channel|song -> +1/-1
    private static final Map<String, Integer> tallies = new HashMap<>(); // channel|song -> sum
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;
    private static ExecutorService pool;

    public static synchronized void start() {
        if (server != null) return;
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("server.keystore"))) { keys.load(in, password); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(context));
            s.createContext("/listen/", StubServers::stream);
            s.createContext("/community.php", StubServers::community);
            s.createContext("/player-promo.php", StubServers::promo);
            pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
            s.setExecutor(pool);
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0); // closes every connection, so endless streams break off
        pool.shutdownNow(); // wakes stream handlers sleeping between chunks
        server = null;
    }

    public static String currentSongId(String channel) {
        return channel + "-" + (trackIndex(channel) + 1);
    }

    public static int tally(String channel, String songId) {
        synchronized (voters) { return tallies.getOrDefault(channel + "|" + songId, 0); }
    }

    private static int trackIndex(String channel) {
        return (int) (System.currentTimeMillis() / TRACK_MS % TRACKS.get(channel).size());
    }

    private static void stream(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        String id = parts.length == 4 && "mp3_best".equals(parts[3]) ? parts[2] : "";
        int hz = "dubstep".equals(id) ? DUBSTEP_HZ : "chillstep".equals(id) ? CHILLSTEP_HZ : 0;
        if (hz == 0) { send(ex, 404, err("Nie ma takiej stacji.")); return; }
        boolean meta = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        Headers h = ex.getResponseHeaders();
        // The body is labelled audio/mpeg but is raw 16-bit little-endian stereo PCM at 44.1 kHz,
        // a sine tone at the station's frequency. That is why the advertised bitrate is 1411 kbps.
        // A real ICY stream sends MP3 frames under this type.
        h.set("Content-Type", "audio/mpeg");
        h.set("icy-br", "" + BITRATE_KBPS);
        if (meta) h.set("icy-metaint", "" + METAINT);
        ex.sendResponseHeaders(200, 0);
        byte[] pcm = new byte[CHUNK];
        long sample = 0, begin = System.nanoTime();
        int left = METAINT;
        try (OutputStream out = ex.getResponseBody()) {
            for (long n = 0; ; n++) {
                for (int i = 0; i < CHUNK; i += 4, sample++) {
                    short v = (short) (Math.sin(2 * Math.PI * hz * (sample % RATE) / RATE) * 8000);
                    pcm[i] = pcm[i + 2] = (byte) v;
                    pcm[i + 1] = pcm[i + 3] = (byte) (v >> 8);
                }
                for (int off = 0; off < CHUNK; ) {
                    int len = meta ? Math.min(CHUNK - off, left) : CHUNK - off;
                    out.write(pcm, off, len);
                    off += len;
                    left -= len;
                    if (meta && left == 0) { out.write(metaBlock(id)); left = METAINT; }
                }
                out.flush();
                long wait = (n - 4) * 100 - (System.nanoTime() - begin) / 1_000_000; // 0.5 s head start
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (InterruptedException e) {
            // stop() interrupted the sleep
        }
    }

    private static byte[] metaBlock(String id) {
        byte[] text = ("StreamTitle='" + TRACKS.get(id).get(trackIndex(id)) + "';").getBytes(UTF_8);
        byte[] b = new byte[1 + (text.length + 15) / 16 * 16];
        b[0] = (byte) (b.length / 16);
        System.arraycopy(text, 0, b, 1, text.length);
        return b;
    }

    private static void community(HttpExchange ex) throws IOException {
        int code = 200;
        String out, voter = null;
        try {
            String channel = query(ex, "channel");
            for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String pair : c.split(";"))
                    if (pair.trim().startsWith("radio_voter=")) voter = pair.trim().substring(12);
            if (!TRACKS.containsKey(channel)) { code = 400; out = err("Nieznany kanał."); }
            else if ("GET".equals(ex.getRequestMethod())) {
                String song = currentSongId(channel), csrf;
                Integer vote;
                synchronized (voters) {
                    if (voter == null || !voters.containsKey(voter)) voters.put(voter = token(), token());
                    csrf = voters.get(voter);
                    vote = votes.get(voter + "|" + channel + "|" + song);
                }
                ex.getResponseHeaders().add("Set-Cookie", "radio_voter=" + voter + "; Path=/; HttpOnly");
                out = new JSONObject().put("current", new JSONObject().put("song", new JSONObject().put("id", song)))
                    .put("reaction", reaction(vote)).put("csrf", csrf).put("canVote", true)
                    .put("message", "Reakcja zmienia playlistę utworu.").toString();
            } else if ("POST".equals(ex.getRequestMethod())) {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8));
                String token = ex.getRequestHeaders().getFirst("X-Vote-Token"), song = body.optString("song_id");
                Object value = body.opt("value");
                synchronized (voters) {
                    String csrf = voter == null ? null : voters.get(voter);
                    if (csrf == null || !csrf.equals(token)) { code = 403; out = err("Sesja głosowania wygasła, odśwież dane."); }
                    else if (!channel.equals(body.optString("channel")) || !song.equals(currentSongId(channel))
                        || !(value instanceof Integer) || Math.abs((Integer) value) != 1) { code = 400; out = err("Nieprawidłowy głos."); }
                    else {
                        int v = (Integer) value;
                        Integer old = votes.put(voter + "|" + channel + "|" + song, v);
                        int t = tallies.merge(channel + "|" + song, v - (old == null ? 0 : old), Integer::sum);
                        out = new JSONObject().put("reaction", reaction(v)).put("canVote", true).put("confirmed", new JSONObject()
                            .put("confirmed", true).put("playlist", t > 0 ? "Ulubione" : t < 0 ? "Rzadziej" : "Rotacja")
                            .put("weight", Math.max(1, Math.min(10, 5 + t)))).toString();
                    }
                }
            } else { code = 405; out = err("Niedozwolona metoda."); }
        } catch (JSONException e) {
            code = 400;
            out = err("Nieprawidłowe dane.");
        }
        send(ex, code, out);
    }

    private static void promo(HttpExchange ex) throws IOException {
        String locale = query(ex, "locale");
        boolean pl = "pl".equals(locale);
        if (!pl && !"en".equals(locale)) { send(ex, 400, "{\"ok\":false}"); return; }
        send(ex, 200, "{\"ok\":true,\"promotion\":{\"locale\":\"" + locale + "\",\"title\":\"" + (pl ? "Nowa playlista CalmFlow" : "New CalmFlow playlist")
            + "\",\"copy\":\"" + (pl ? "Zagłosuj na ulubione utwory." : "Vote for your favourite tracks.")
            + "\",\"url\":\"https://radio.example/" + locale + "/calmflow\"}}");
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null)
            for (String pair : q.split("&"))
                if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), UTF_8);
        return "";
    }

    private static String reaction(Integer vote) {
        return vote == null ? "" : vote > 0 ? "up" : "down";
    }

    private static String token() {
        return String.format("%032x", new java.math.BigInteger(128, RANDOM));
    }

    private static String err(String message) {
        return "{\"error\":\"" + message + "\"}";
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
