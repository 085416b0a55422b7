package se.norvedex.farmmanager;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import farmsite.FarmSite;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app against the stand-in site and reads and taps its screen as a person would. */
final class Screen {
  private Screen() {}

  /** Starts the stand-in site and points Config's setting at it, before the app reads it. */
  static String site() throws IOException {
    String base = FarmSite.start();
    System.setProperty("farm.site", base);
    return base;
  }

  /** Makes the stand-in answer this path with this status and JSON body (null: none; status 0:
   *  drops the connection), in place of its own answer, until closed. */
  static AutoCloseable answer(String path, int status, String body) {
    HttpServer server = FarmSite.server();
    server.createContext(path, ex -> {
      byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      if (status > 0) {
        ex.sendResponseHeaders(status, body == null ? -1 : data.length);
        ex.getResponseBody().write(data);
      }
      ex.close();
    });
    return () -> server.removeContext(path);
  }

  /** Logs in on the site the way the app does, so the session cookie is in CookieManager. */
  static Api.Result session(String username, String password) throws Exception {
    site();
    return Api.call("POST", "/api/login", new JSONObject().put("username", username).put("password", password));
  }

  /** Launches MainActivity through its launcher intent and waits for the session check. */
  static ActivityController<MainActivity> launch() throws IOException {
    site();
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("se.norvedex.farmmanager");
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    await(() -> shown(app.get(), android.widget.ProgressBar.class).isEmpty());
    return app;
  }

  /** Runs the main thread's queue until done holds, while the app's calls finish on theirs. */
  static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  /** The views of this type that are on screen now. */
  static <T extends View> List<T> shown(Activity a, Class<T> type) {
    List<T> out = new ArrayList<>();
    collect(a.getWindow().getDecorView(), type, out);
    return out;
  }

  private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
    if (!v.isShown()) return;
    if (type.isInstance(v)) out.add(type.cast(v));
    if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
  }

  /** Whether a text on screen reads exactly this. */
  static boolean showing(Activity a, String text) {
    return shown(a, TextView.class).stream().anyMatch(t -> text.equals(t.getText().toString()));
  }

  /** What the screen holds: its texts, and the shown WebView's address. */
  static String says(Activity a) {
    StringBuilder out = new StringBuilder();
    for (TextView t : shown(a, TextView.class)) {
      if (t.getText().length() > 0) out.append(t.getText()).append('\n');
      else if (t.getHint() != null) out.append('[').append(t.getHint()).append("]\n");
    }
    WebView web = web(a);
    if (web != null) out.append("page: ").append(shadowOf(web).getLastLoadedUrl()).append('\n');
    return out.toString();
  }

  /** The WebView on screen, or null. */
  static WebView web(Activity a) {
    List<WebView> webs = shown(a, WebView.class);
    return webs.isEmpty() ? null : webs.get(0);
  }

  /** Taps the control whose text or description is this label. */
  static void tap(Activity a, String label) {
    View hit = null;
    for (View v : shown(a, View.class))
      if (v.isClickable() && (v instanceof TextView t && label.equals(t.getText().toString())
          || label.equals(v.getContentDescription()))) { hit = v; break; }
    assertNotNull("no " + label + " on screen:\n" + says(a), hit);
    hit.performClick();
  }

  /** Types into the login form and taps Log in. */
  static void logIn(Activity a, String username, String password) {
    List<android.widget.EditText> fields = shown(a, android.widget.EditText.class);
    fields.get(0).setText(username);
    fields.get(1).setText(password);
    tap(a, Tr.t("Log in"));
  }
}
