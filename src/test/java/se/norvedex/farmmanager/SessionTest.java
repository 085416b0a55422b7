/*
 * Launches MainActivity against the local FarmSite server and checks three things. It checks what
 * the session check shows at start and how the login form reports each kind of failure. It also
 * checks that logging out ends the session on the site as well as in the app. Screen.answer
 * overrides one endpoint inside try-with-resources, so each fault lasts only for the launch or
 * login it wraps. Each test keeps its controller in app so that close can destroy it.
 */
package se.norvedex.farmmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 2 and 7: the session check, logging in and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  private ActivityController<MainActivity> app;

  @After
  public void close() { if (app != null) app.destroy(); }

  @Test
  public void sessionCheckOpensTheTabsFarmFirstOnAFarmElseWeather() throws Exception {
    // The first login is on a farm, so the farm page loads first; the second has none, so the
    // weather page "/" loads. Both addresses carry a query.
    Screen.session("anna", "hage-123");
    app = Screen.launch();
    assertTrue(shadowOf(Screen.web(app.get())).getLastLoadedUrl().startsWith(Config.BASE + "/privat/farm?"));
    app.destroy();

    Screen.session("olle", "fält-456");
    app = Screen.launch();
    assertTrue(shadowOf(Screen.web(app.get())).getLastLoadedUrl().startsWith(Config.BASE + "/?"));
  }

  @Test
  public void sessionCheckShowsLoginOn401AndTryAgainOnAnotherStatusOrNoAnswer() throws Exception {
    // No session was made, so /api/me answers 401 and the login form shows.
    app = Screen.launch();
    assertTrue(Screen.showing(app.get(), "Log in"));
    app.destroy();

    // A 503 with no body is not a login problem: the message quotes the status and offers Try
    // again.
    try (AutoCloseable down = Screen.answer("/api/me", 503, null)) {
      app = Screen.launch();
      assertTrue(Screen.showing(app.get(), MainActivity.SITE + " answered 503. Try again in a little while."));
    }
    // Try again runs after the override is closed, so the site's own 401 now leads to the login
    // form.
    Screen.tap(app.get(), "Try again");
    Screen.await(() -> Screen.showing(app.get(), "Log in"));
    app.destroy();

    // Status 0 closes the exchange without headers, so the app gets no answer at all.
    try (AutoCloseable gone = Screen.answer("/api/me", 0, null)) {
      app = Screen.launch();
      assertTrue(Screen.showing(app.get(), "Can't reach " + MainActivity.SITE + ". Check the connection and try again."));
    }
  }

  @Test
  public void logInWithTheGoKeyOpensTheTabs() throws Exception {
    app = Screen.launch();
    java.util.List<EditText> fields = Screen.shown(app.get(), EditText.class);
    // The spaces around the username are expected to be trimmed, and the Go key on the password
    // field submits like the button.
    fields.get(0).setText(" anna ");
    fields.get(1).setText("hage-123");
    fields.get(1).onEditorAction(EditorInfo.IME_ACTION_GO);
    Screen.await(() -> Screen.web(app.get()) != null);
    assertTrue(Screen.showing(app.get(), "Farm"));
  }

  @Test
  public void logInShowsWhatWentWrong() throws Exception {
    app = Screen.launch();
    // An empty password is caught before any call, so the message shows without waiting.
    Screen.logIn(app.get(), "anna", "");
    assertTrue(Screen.showing(app.get(), "Type your username and password"));

    // FarmSite answers a wrong password with 400 and an error text, which the form shows.
    Screen.logIn(app.get(), "anna", "wrong");
    Screen.await(() -> Screen.showing(app.get(), "Wrong username or password"));

    // A 403 with no body has no error text, so the message falls back to the status code.
    try (AutoCloseable bare = Screen.answer("/api/login", 403, null)) {
      Screen.logIn(app.get(), "anna", "hage-123");
      Screen.await(() -> Screen.showing(app.get(), "Couldn't log in (403)"));
    }
    try (AutoCloseable gone = Screen.answer("/api/login", 0, null)) {
      Screen.logIn(app.get(), "anna", "hage-123");
      Screen.await(() -> Screen.showing(app.get(),
          "Can't reach " + MainActivity.SITE + ". Check the connection and try again."));
    }
    assertTrue(Screen.showing(app.get(), "Log in")); // the button is back for another try
  }

  @Test
  public void theSiteErrorTextIsTranslated() throws Exception {
    // The saved language is read at launch, so the site's English error text is shown in Swedish.
    Tr.save(RuntimeEnvironment.getApplication(), "sv", "metric");
    app = Screen.launch();
    Screen.logIn(app.get(), "anna", "wrong");
    Screen.await(() -> Screen.showing(app.get(), "Fel användarnamn eller lösenord"));
  }

  @Test
  public void theSignUpLinkOpensTheSiteOutsideTheApp() throws Exception {
    app = Screen.launch();
    Screen.tap(app.get(), "No account yet? Make one on " + MainActivity.SITE);
    Intent opened = shadowOf(app.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(Uri.parse(Config.BASE + "/signup"), opened.getData());
  }

  @Test
  public void logOutEndsTheSessionAndFillsInTheUsername() throws Exception {
    Screen.session("anna", "hage-123");
    // The cookie is kept to be put back after logout, to prove that the site ended the session
    // too.
    String cookie = CookieManager.getInstance().getCookie(Config.BASE);
    app = Screen.launch();
    Screen.tap(app.get(), "Account");
    Screen.tap(app.get(), "Log out");
    Screen.await(() -> Screen.showing(app.get(), "Log in"));

    assertNull(CookieManager.getInstance().getCookie(Config.BASE));
    assertEquals("anna", Screen.shown(app.get(), EditText.class).get(0).getText().toString());
    // The old cookie now gets 401, because POST /api/logout removed its token from the site's
    // sessions, not only from CookieManager.
    CookieManager.getInstance().setCookie(Config.BASE, cookie);
    assertEquals(401, Api.call("GET", "/api/me", null).status);
    assertFalse(Screen.showing(app.get(), "Farm"));
  }
}
