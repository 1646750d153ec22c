/*
 * The Home Assistant client: connect checks an address and token and stores them encrypted (AES/GCM,
 * key in the Android keystore), readSecret reads them back, listLights lists the lights, turnOnLight
 * turns one on.
 */
package androidx.emoji2.text;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;

import app.ui.CommunityApi;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeAssistantClient {
    public static final String KEY_ALIAS = "24dubstep-home-assistant-v1";
    public static final String SECRET = "home-assistant-secret";

    public final Context context;

    // The int is the caller's tag; the client does not depend on it.
    public HomeAssistantClient(Context context, int tag) {
        this.context = context;
    }

    // Checks GET <url>/api/, then stores {"url", "token"} as Base64 of IV + ciphertext.
    public void connect(String url, String token) throws Exception {
        String base = url.trim().replaceAll("/+$", "");
        request("GET", base + "/api/", token, null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey());
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(new JSONObject().put("url", base).put("token", token).toString().getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(sealed, 0, data, iv.length, sealed.length);
        context.getSharedPreferences("radio-player", Context.MODE_PRIVATE).edit()
            .putString(SECRET, Base64.encodeToString(data, Base64.NO_WRAP)).apply();
    }

    // The stored {"url", "token"}, or null when nothing is stored.
    public JSONObject readSecret() throws Exception {
        String stored = context.getSharedPreferences("radio-player", Context.MODE_PRIVATE).getString(SECRET, null);
        if (stored == null) {
            return null;
        }
        byte[] data = Base64.decode(stored, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, data, 0, 12));
        return new JSONObject(new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8));
    }

    // The ids of the light.* entities in GET /api/states, in the server's order.
    public ArrayList<String> listLights() throws Exception {
        JSONObject secret = storedSecret();
        JSONArray states = new JSONArray(request("GET", secret.getString("url") + "/api/states", secret.getString("token"), null));
        ArrayList<String> lights = new ArrayList<>();
        for (int i = 0; i < states.length(); i++) {
            String id = states.getJSONObject(i).optString("entity_id", "");
            if (id.startsWith("light.")) {
                lights.add(id);
            }
        }
        return lights;
    }

    // Turns the light on at level percent: violet for dubstep, teal for chillstep.
    public void turnOnLight(String entity, boolean chillstep, int level) throws Exception {
        JSONObject secret = storedSecret();
        JSONArray colour = chillstep ? new JSONArray().put(0).put(191).put(165) : new JSONArray().put(124).put(77).put(255);
        JSONObject body = new JSONObject().put("entity_id", entity).put("rgb_color", colour).put("brightness_pct", level);
        request("POST", secret.getString("url") + "/api/services/light/turn_on", secret.getString("token"), body.toString());
    }

    private JSONObject storedSecret() throws Exception {
        JSONObject secret = readSecret();
        if (secret == null) {
            throw new IOException("Brak zapisanego połączenia Home Assistant.");
        }
        return secret;
    }

    // The reply body; a non-2xx reply throws with its JSON "message" or the code.
    private static String request(String method, String url, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            String reply = CommunityApi.readBody(connection, code);
            if (code < 200 || code >= 300) {
                String message = "";
                try {
                    message = new JSONObject(reply).optString("message", "");
                } catch (Exception notJson) {
                    // The code is reported instead.
                }
                throw new IOException(message.isEmpty() ? "Home Assistant odpowiedział kodem " + code + "." : message);
            }
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    // The keystore key under KEY_ALIAS, created on first use.
    private static Key secretKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) {
            return store.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }
}
