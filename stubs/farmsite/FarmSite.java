/*
 * Stand-in for the farm website, which can't be had here: a small JDK HTTP server on this
 * machine's loopback, with the users of stubs/users.tsv. It answers the calls the app makes
 * (POST /api/login, GET /api/me, GET /api/farms, POST /api/logout, with a session cookie) and
 * serves the two pages the app shows, "/" (weather) and "/privat/farm", as small HTML pages that
 * show the lang and units of their query.
 */
package farmsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The farm website on a free loopback port. */
public final class FarmSite {
  private FarmSite() {}

  private record User(String username, String password, String displayName, String[] farms) {
    JSONObject json() {
      return new JSONObject(Map.of("username", username, "displayName", displayName));
    }
  }

  private static final Map<String, User> USERS = new HashMap<>();
  /** Live sessions: the cookie's value and whose it is. */
  private static final Map<String, User> SESSIONS = new ConcurrentHashMap<>();
  private static HttpServer server;

  /** Starts the site once and gives its address, such as http://127.0.0.1:40123. */
  public static synchronized String start() throws IOException {
    if (server == null) {
      for (String line : Files.readAllLines(Path.of("stubs", "users.tsv"))) {
        if (line.startsWith("#") || line.isBlank()) continue;
        String[] f = line.split("\t", -1);
        USERS.put(f[0], new User(f[0], f[1], f[2], f[3].isEmpty() ? new String[0] : f[3].split(",")));
      }
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", FarmSite::handle);
      server.start();
    }
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The running server, so that a caller can put a context of its own beside the site's. */
  public static HttpServer server() { return server; }

  private static void handle(HttpExchange ex) throws IOException {
    try { route(ex); } catch (JSONException e) { throw new IOException(e); }
  }

  private static void route(HttpExchange ex) throws IOException, JSONException {
    String path = ex.getRequestURI().getPath();
    String route = ex.getRequestMethod() + " " + path;
    User user = session(ex);
    switch (route) {
      case "POST /api/login" -> {
        JSONObject in;
        try { in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); }
        catch (Exception e) { in = new JSONObject(); }
        User u = USERS.get(in.optString("username"));
        // 400, not 401: the JDK's HttpURLConnection, which Api runs on here, drops the body of a
        // 401 to a streamed POST, and with it the error text.
        if (u == null || !u.password.equals(in.optString("password", null))) {
          json(ex, 400, new JSONObject().put("error", "Wrong username or password"));
          return;
        }
        String token = UUID.randomUUID().toString();
        SESSIONS.put(token, u);
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + token + "; Path=/; HttpOnly");
        json(ex, 200, new JSONObject().put("user", u.json()));
      }
      case "POST /api/logout" -> {
        String token = cookie(ex);
        if (token != null) SESSIONS.remove(token);
        ex.getResponseHeaders().add("Set-Cookie",
            "sid=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        json(ex, 200, new JSONObject());
      }
      case "GET /api/me", "GET /api/farms" -> {
        if (user == null) json(ex, 401, new JSONObject().put("error", "Not logged in"));
        else if (path.equals("/api/me")) json(ex, 200, new JSONObject().put("user", user.json()));
        else json(ex, 200, new JSONObject().put("farms", new JSONArray(user.farms)));
      }
      case "GET /" -> page(ex, "Weather", "The weather for the coming days.");
      case "GET /privat/farm" -> {
        if (user == null) {
          ex.getResponseHeaders().add("Location", "/login");
          ex.sendResponseHeaders(302, -1);
          ex.close();
        } else {
          page(ex, "Farm", user.farms.length == 0 ? "Not on a farm." : String.join(", ", user.farms));
        }
      }
      default -> json(ex, 404, new JSONObject().put("error", "Not found"));
    }
  }

  private static String cookie(HttpExchange ex) {
    String header = ex.getRequestHeaders().getFirst("Cookie");
    if (header == null) return null;
    for (String part : header.split(";")) {
      String[] kv = part.trim().split("=", 2);
      if (kv.length == 2 && kv[0].equals("sid")) return kv[1];
    }
    return null;
  }

  private static User session(HttpExchange ex) {
    String token = cookie(ex);
    return token == null ? null : SESSIONS.get(token);
  }

  /** A page that shows the lang and units of its query, as the real site's pages follow them. */
  private static void page(HttpExchange ex, String title, String body) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw != null) for (String kv : raw.split("&")) {
      String[] p = kv.split("=", 2);
      query.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
    }
    String lang = query.getOrDefault("lang", "en"), units = query.getOrDefault("units", "metric");
    send(ex, 200, "text/html; charset=utf-8", "<!doctype html><title>" + title + "</title><h1>"
        + title + "</h1><p>" + body + "</p><p>lang=" + lang + " units=" + units + "</p>");
  }

  private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
    send(ex, status, "application/json", body.toString());
  }

  private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, data.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(data); }
  }
}
