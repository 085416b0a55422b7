/*
 * Tests the tab bar MainActivity shows after a session check passes. It checks which page each tab
 * loads with Tr's query and when the shown tab reloads. It also covers the screen for a user with
 * no farm, the account screen's language and units, and back handling. The last test checks that
 * the WebView's cookie is the one Api got at login. loggedIn logs in first and keeps the
 * controller in app, so close can destroy it.
 */
package se.norvedex.farmmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 to 6, 14 and 15: the tabs, their pages, the account, back and the shared session. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
  private ActivityController<MainActivity> app;

  @After
  public void close() { if (app != null) app.destroy(); }

  private MainActivity loggedIn(String username, String password) throws Exception {
    Screen.session(username, password);
    app = Screen.launch();
    return app.get();
  }

  /**
   * Reads the last address loaded into whichever WebView is on screen now, so it follows tab
   * switches.
   */
  private static String page(MainActivity a) { return shadowOf(Screen.web(a)).getLastLoadedUrl(); }

  @Test
  public void tabsShowTheirPagesAndTheShownTabReloads() throws Exception {
    MainActivity a = loggedIn("anna", "hage-123");
    WebView farm = Screen.web(a);
    // English with imperial units is the default TrTest expects on a US phone with nothing saved.
    assertEquals(Config.BASE + "/privat/farm?lang=en&units=imperial", page(a));

    Screen.tap(a, "Weather");
    assertEquals(Config.BASE + "/?lang=en&units=imperial", page(a));
    // Going back to Farm shows the same WebView without reloading it; only tapping the tab already
    // shown reloads.
    Screen.tap(a, "Farm");
    assertEquals(farm, Screen.web(a));
    assertEquals(0, shadowOf(farm).getReloadInvocations());
    Screen.tap(a, "Farm");
    assertEquals(1, shadowOf(farm).getReloadInvocations());
  }

  @Test
  public void farmTabOffAFarmOffersCheckAgain() throws Exception {
    MainActivity a = loggedIn("olle", "fält-456");
    // For a user without a farm, the Farm tab shows a message and Check again instead of a page.
    Screen.tap(a, "Farm");
    assertTrue(Screen.showing(a, "You're not on a farm yet"));
    Screen.tap(a, "Check again");
    // Check again asks /api/farms again, and with still no farm a toast says so.
    Screen.await(() -> "Still not on a farm".equals(ShadowToast.getTextOfLatestToast()));

    // Once the lookup gives a farm, the farm page opens.
    try (AutoCloseable added = Screen.answer("/api/farms", 200, "{\"farms\":[\"Sörgården\"]}")) {
      Screen.tap(a, "Check again");
      Screen.await(() -> Screen.web(a) != null);
    }
    assertTrue(page(a).startsWith(Config.BASE + "/privat/farm?"));
  }

  @Test
  public void farmsLookupCountsOnlyAnEmptyListAsOffAFarm() throws Exception {
    // A 500 (even with an empty list) and a 200 with no farms key both open the farm page. Only a
    // 200 with an empty list counts as off a farm.
    String[][] replies = { { "500", "{\"farms\":[]}" }, { "200", "{}" } };
    for (String[] reply : replies) {
      try (AutoCloseable farms = Screen.answer("/api/farms", Integer.parseInt(reply[0]), reply[1])) {
        MainActivity a = loggedIn("olle", "fält-456");
        assertTrue(reply[0], page(a).startsWith(Config.BASE + "/privat/farm?"));
        app.destroy();
      }
    }
    // Each controller was destroyed in the loop; clearing app keeps close from destroying the last
    // one twice.
    app = null;
  }

  @Test
  public void accountSetsLanguageAndUnitsForEveryScreenAndPage() throws Exception {
    MainActivity a = loggedIn("anna", "hage-123");
    Screen.tap(a, "Account");
    assertTrue(Screen.showing(a, "Anna Berg"));
    assertTrue(Screen.showing(a, "@anna"));
    assertTrue(Screen.showing(a, "Cattleplan 1.6 · the weather and the farm from " + MainActivity.SITE));

    Screen.tap(a, "Metric");
    assertTrue(Screen.showing(a, "°C · m/s · mm · metres and hectares"));
    // Choosing Svenska changes the screen's own texts at once, and the renamed Farm tab loads with
    // lang=sv and the metric units picked before.
    Screen.tap(a, "Svenska");
    assertTrue(Screen.showing(a, "Språk"));
    assertTrue(Screen.showing(a, "Gården"));
    Screen.tap(a, "Gården");
    assertEquals(Config.BASE + "/privat/farm?lang=sv&units=metric", page(a));

    // The choices are stored in the farm-manager preferences, which Tr.load reads on a later
    // start.
    SharedPreferences prefs = a.getSharedPreferences("farm-manager", Context.MODE_PRIVATE);
    assertEquals("sv", prefs.getString("lang", null));
    assertEquals("metric", prefs.getString("units", null));
  }

  @Test
  public void backGoesBackInThePageElseLeaves() throws Exception {
    MainActivity a = loggedIn("anna", "hage-123");
    WebView farm = Screen.web(a);
    // With history, back goes back in the WebView and the activity stays. Without history, the
    // activity finishes.
    shadowOf(farm).setCanGoBack(true);
    pressBack(a);
    assertEquals(1, shadowOf(farm).getGoBackInvocations());
    assertFalse(a.isFinishing());

    shadowOf(farm).setCanGoBack(false);
    pressBack(a);
    assertTrue(a.isFinishing());
  }

  /**
   * Both down and up are sent, as a real key press sends them.
   */
  private static void pressBack(MainActivity a) {
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void theAppAndItsPagesShareOneSession() throws Exception {
    app = Screen.launch();
    Screen.logIn(app.get(), "anna", "hage-123");
    Screen.await(() -> Screen.web(app.get()) != null);

    String address = page(app.get());
    // Redirects are off so that FarmSite's 302 to /login would show. A 200 proves the form's login
    // set the cookie the pages use.
    HttpURLConnection page = (HttpURLConnection) new URL(address).openConnection();
    page.setInstanceFollowRedirects(false);
    page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(address));
    assertEquals(200, page.getResponseCode());
  }
}
