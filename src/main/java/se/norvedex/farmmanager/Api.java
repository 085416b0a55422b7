/*
 * Sends one request to the website and hands back its status with any JSON reply. `call` builds a
 * connection to `Config.BASE` plus the path, attaches the WebView's cookies, and writes the body.
 * It then copies every `Set-Cookie` back into `CookieManager` and flushes before reading the reply
 * through `read`. The shared cookie store is the only state, so the WebView sees the app's logins
 * and the other way round.
 */
package se.norvedex.farmmanager;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Calls to the website. The session cookie is read from and written back to the WebView's
 *  cookie store, so the app and the WebView share one session. */
final class Api {
  private Api() {}

  static final class Result {
    final int status;
    final JSONObject body; // null when the site gave no JSON answer
    Result(int status, JSONObject body) { this.status = status; this.body = body; }

    /**
     * Gives "" when there is no body or no "error" key, so callers can compare without null
     * checks.
     */
    String error() { return body != null ? body.optString("error", "") : ""; }
  }

  /** One call to the site and back. A body goes over as JSON; any call other than GET always
   *  sends one. A connection that fails or times out surfaces as an IOException. */
  static Result call(String method, String path, JSONObject body) throws IOException {
    // A GET keeps a null body and so skips the write step below.
    if (body == null && !"GET".equals(method)) body = new JSONObject();
    HttpURLConnection con = (HttpURLConnection) new URL(Config.BASE + path).openConnection();
    try {
      con.setConnectTimeout(10000);
      con.setReadTimeout(20000);
      con.setRequestMethod(method);
      // Redirects are not followed, so a 3xx reply comes back as the status itself.
      con.setInstanceFollowRedirects(false);
      con.setRequestProperty("Origin", Config.BASE);
      con.setRequestProperty("User-Agent", "FarmManagerApp/" + Config.VERSION);
      con.setRequestProperty("Accept", "application/json");

      String cookies = CookieManager.getInstance().getCookie(Config.BASE);
      // `getCookie` gives null when the store holds nothing for the site; then no Cookie header is
      // sent.
      if (cookies != null) con.setRequestProperty("Cookie", cookies);

      if (body != null) {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        // The length is the UTF-8 byte count, not the character count; "ö" counts as two bytes.
        con.setFixedLengthStreamingMode(data.length);
        try (OutputStream out = con.getOutputStream()) { out.write(data); }
      }

      // This sends the request and waits for the headers, so the header fields read next are
      // available.
      int status = con.getResponseCode();

      // Carry over whatever the site set, so the session survives and the cookie store stays in
      // step with what the WebView sees.
      for (Map.Entry<String, List<String>> entry : con.getHeaderFields().entrySet()) {
        if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) {
          for (String cookie : entry.getValue()) {
            CookieManager.getInstance().setCookie(Config.BASE, cookie);
          }
        }
      }
      // Pushes the cookies just set from memory to lasting storage.
      CookieManager.getInstance().flush();

      // From 400 upward the reply comes on the error stream, which can be null when there is no
      // body.
      InputStream stream = status >= 400 ? con.getErrorStream() : con.getInputStream();
      JSONObject json = null;
      if (stream != null) {
        // An empty reply or a JSON array also fails here and leaves json null.
        try { json = new JSONObject(read(stream)); } catch (Exception ignored) { /* not JSON */ }
      }
      return new Result(status, json);
    } finally {
      // Runs even when an IOException escapes, so the connection is released either way.
      con.disconnect();
    }
  }

  private static String read(InputStream in) throws IOException {
    // Closes both the input stream and the buffer when done.
    try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      // Decodes all the collected bytes at once, so a character split across two reads stays
      // whole.
      return out.toString("UTF-8");
    }
  }
}
