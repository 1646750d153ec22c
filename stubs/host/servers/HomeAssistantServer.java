// Stand-in server for the Home Assistant REST API (tests only): token check, states, light.turn_on.
package servers;

import com.sun.net.httpserver.*;
import java.net.InetSocketAddress;
import java.util.*;
import org.json.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class HomeAssistantServer {
    private final String token;
    private final Map<String, JSONObject> states = new LinkedHashMap<>();
    private final HttpServer server;

    private HomeAssistantServer(String token) throws Exception {
        this.token = token;
        entity("light.salon", "off", "Salon");
        entity("light.sypialnia", "off", "Sypialnia");
        entity("light.biurko", "off", "Biurko");
        entity("sensor.temperatura", "21.5", "Temperatura").getJSONObject("attributes").put("unit_of_measurement", "°C");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static HomeAssistantServer start(String token) {
        try { return new HomeAssistantServer(token); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject state(String entityId) {
        JSONObject s = states.get(entityId);
        try { return s == null ? null : new JSONObject(s.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private JSONObject entity(String id, String state, String name) throws JSONException {
        // States carry only entity_id, state and attributes. Home Assistant's own state objects
        // also have last_changed, last_updated and context.
        JSONObject s = new JSONObject().put("entity_id", id).put("state", state)
            .put("attributes", new JSONObject().put("friendly_name", name));
        states.put(id, s);
        return s;
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod(), out = null;
        int code = 200;
        try {
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) code = 401;
            else if ("GET".equals(method) && "/api/".equals(path)) out = "{\"message\":\"API running.\"}";
            else if ("GET".equals(method) && "/api/states".equals(path))
                synchronized (this) { out = new JSONArray(states.values()).toString(); }
            else if ("POST".equals(method) && "/api/services/light/turn_on".equals(path))
                code = (out = turnOn(new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8)))) == null ? 400 : 200;
            else code = 404;
        } catch (JSONException e) {
            code = 400;
        }
        StubServers.send(ex, code, out != null ? out : "{\"message\":\"" + (code == 401 ? "Invalid authentication"
            : code == 404 ? "Not found" : "Unknown light or invalid data") + "\"}");
    }

    private synchronized String turnOn(JSONObject body) throws JSONException {
        String id = body.optString("entity_id");
        JSONObject s = id.startsWith("light.") ? states.get(id) : null;
        if (s == null) return null;
        JSONArray rgb = body.optJSONArray("rgb_color");
        if (rgb != null && rgb.length() != 3) throw new JSONException("rgb_color");
        JSONObject attributes = new JSONObject(s.getJSONObject("attributes").toString());
        if (rgb != null) {
            JSONArray color = new JSONArray();
            // Out-of-range colour and brightness values are clamped here, to 0–255 for colour and
            // brightness and 0–100 for brightness_pct. Home Assistant's light service schema
            // rejects such values with an error instead.
            for (int i = 0; i < 3; i++) color.put(Math.max(0, Math.min(255, rgb.getInt(i))));
            attributes.put("rgb_color", color);
        }
        if (body.has("brightness_pct"))
            attributes.put("brightness", (int) Math.round(Math.max(0, Math.min(100, body.getDouble("brightness_pct"))) * 2.55));
        else if (body.has("brightness"))
            attributes.put("brightness", Math.max(0, Math.min(255, body.getInt("brightness"))));
        s.put("state", "on").put("attributes", attributes);
        return new JSONArray().put(s).toString();
    }
}
