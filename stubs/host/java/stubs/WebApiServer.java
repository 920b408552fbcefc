// Stand-in for the web API server (the default base URL of at.dortavik.sdk.webapi.Request), which
// cannot be had: a small HTTP server on 127.0.0.1 for the paths that the clients call (every JSON
// body is plain UTF-8 text; an upload is one multipart/form-data part). It keeps profiles and
// sessions in memory and reads plates from the images it is given by PlateRule. No vehicle class
// can be computed here, so classify answers with what was read and the image's size. A request
// without an AccessToken is refused.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebApiServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, JSONObject> profiles = new LinkedHashMap<>();
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    private int nextId = 1;

    /** A refusal, answered with its HTTP status and no body. */
    private static final class Refused extends Exception {
        final int status;

        Refused(int status) {
            this.status = status;
        }
    }

    public WebApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL for the clients' baseURL argument. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String token = exchange.getRequestHeaders().getFirst("AccessToken");
        try {
            if (token == null || token.isEmpty()) throw new Refused(401);
            String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
            for (int i = 0; i < path.length; i++) path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
            JSONObject answer = route(exchange.getRequestMethod(), path, body, exchange.getRequestHeaders().getFirst("Content-Type"));
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Refused e) {
            exchange.sendResponseHeaders(e.status, -1);
        } catch (JSONException | IOException | RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        }
        exchange.close();
    }

    private JSONObject route(String method, String[] p, byte[] body, String contentType) throws Refused, IOException, JSONException {
        String route = method + " " + p[0] + "/" + p.length;
        switch (route) {
            case "GET info/1":
                return new JSONObject().put("profiles", profiles.size()).put("sessions", sessions.size());
            case "GET profiles/1":
                return new JSONObject().put("profiles", new JSONArray(profiles.values()));
            case "GET profile/2":
                return profile(p[1]);
            case "POST profile/3":
                if (p[1].equals("create")) {
                    if (!Arrays.asList("LPR", "MM", "STM").contains(p[2])) throw new Refused(400);
                    String id = "p" + nextId++;
                    JSONObject created = new JSONObject().put("id", id).put("type", p[2]).put("default", false)
                            .put("settings", new JSONObject(readUtf(body)));
                    profiles.put(id, created);
                    return created;
                }
                if (!p[2].equals("edit")) throw new Refused(404);
                return profile(p[1]).put("settings", new JSONObject(readUtf(body)));
            case "PATCH profile/3":
                JSONObject chosen = profile(p[1]);
                for (JSONObject profile : profiles.values()) profile.put("default", profile == chosen);
                return chosen;
            case "DELETE profile/3":
                profile(p[1]);
                return new JSONObject().put("deleted", profiles.remove(p[1]).getString("id"));
            case "POST upload/1":
            case "POST classify/1":
                return read(p[0], null, upload(body, contentType));
            case "POST upload/2":
            case "POST classify/2":
                return read(p[0], profile(p[1]), upload(body, contentType));
            case "GET upload/2":
            case "GET classify/2":
                return read(p[0], null, fetch(p[1]));
            case "GET upload/3":
            case "GET classify/3":
                return read(p[0], profile(p[1]), fetch(p[2]));
            case "GET sessions/1":
                return new JSONObject().put("sessions", new JSONArray(sessions.values()));
            case "POST stream/2":
            case "POST stream/3":
                return stream(p, body, contentType);
            case "POST stream/4":
                return addReading(session(p[1]), read("upload", null, fetch(p[3])));
            case "GET stream/3":
                if (!p[2].equals("result")) throw new Refused(404);
                return session(p[1]);
            case "DELETE stream/3":
                if (!p[2].equals("stop")) throw new Refused(404);
                return sessions.remove(session(p[1]).getString("sessiontoken")).put("stopped", true);
            default:
                throw new Refused(404);
        }
    }

    private JSONObject stream(String[] p, byte[] body, String contentType) throws Refused, IOException, JSONException {
        if (p.length == 2 && p[1].equals("start") || p.length == 3 && p[2].equals("start")) {
            String profile = p.length == 3 ? profile(p[1]).getString("id") : null;
            String token = "s" + nextId++;
            JSONObject session = new JSONObject().put("sessiontoken", token).put("profile", profile == null ? JSONObject.NULL : profile)
                    .put("results", new JSONArray());
            sessions.put(token, session);
            return session;
        }
        if (p.length == 3 && p[2].equals("upload")) return addReading(session(p[1]), read("upload", null, upload(body, contentType)));
        throw new Refused(404);
    }

    private static JSONObject addReading(JSONObject session, JSONObject reading) throws JSONException {
        session.getJSONArray("results").put(reading);
        return reading;
    }

    private JSONObject profile(String id) throws Refused {
        JSONObject profile = profiles.get(id);
        if (profile == null) throw new Refused(404);
        return profile;
    }

    private JSONObject session(String token) throws Refused {
        JSONObject session = sessions.get(token);
        if (session == null) throw new Refused(404);
        return session;
    }

    /** Reads the plate from the image's first pixel row; classify adds the image's size. */
    private static JSONObject read(String kind, JSONObject profile, byte[] image) throws IOException, JSONException {
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
        if (picture == null) throw new IOException("not an image");
        Raster raster = picture.getRaster();
        byte[] row = new byte[picture.getWidth()];
        for (int x = 0; x < row.length; x++) row[x] = (byte) PlateRule.grayLevel(raster, x, 0);
        PlateRule rule = PlateRule.read(row);
        JSONArray plates = new JSONArray();
        if (rule != null) {
            plates.put(new JSONObject().put("stateAlpha2", rule.stateAlpha2).put("stateAlpha3", rule.stateAlpha3)
                    .put("regionAbbreviation", rule.region).put("value", rule.value())
                    .put("valueWithSpaces", rule.valueWithSpaces()).put("confidence", rule.confidence));
        }
        JSONObject answer = new JSONObject().put("plates", plates).put("profile", profile == null ? JSONObject.NULL : profile.getString("id"));
        if (kind.equals("classify")) answer.put("width", picture.getWidth()).put("height", picture.getHeight());
        return answer;
    }

    /** Takes the file out of a multipart/form-data body of one part, by the boundary in the Content-Type. */
    private static byte[] upload(byte[] body, String contentType) throws Refused {
        if (contentType == null || !contentType.startsWith("multipart/form-data;boundary=")) throw new Refused(400);
        String boundary = contentType.substring("multipart/form-data;boundary=".length());
        // ISO-8859-1 keeps one char a byte, so indices in the text are indices in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String trailer = "\r\n--" + boundary + "--\r\n";
        int start = text.indexOf("\r\n\r\n") + 4;
        if (!text.startsWith("--" + boundary + "\r\n") || start < 4 || !text.endsWith(trailer) || start > body.length - trailer.length()) {
            throw new Refused(400);
        }
        return Arrays.copyOfRange(body, start, body.length - trailer.length());
    }

    /** Reads an image named by URL: a file, or one served on this machine. */
    private static byte[] fetch(String address) throws Refused, IOException {
        URL url = new URL(address);
        if (!url.getProtocol().equals("file") && !url.getHost().equals("127.0.0.1")) throw new Refused(400);
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    private static String readUtf(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
