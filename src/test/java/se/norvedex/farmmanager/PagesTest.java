/*
 * Drives MainActivity's WebViewClient and WebChromeClient directly, with a logged-in session and
 * the farm page loaded before each test. Links, load errors, location and photo permissions, and
 * page dialogs are tested by calling the client callbacks with hand-built requests. The results
 * are read back from toasts, started intents, permission requests and on-screen text. close
 * destroys the activity so that the next test launches a fresh one.
 */
package se.norvedex.farmmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 to 11 and 13: what a page may open, going offline, location, photos and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
  private ActivityController<MainActivity> app;
  private MainActivity a;
  private WebView web;

  /**
   * Logging in before launch lets the session check pass, so the tabs and a WebView are on screen;
   * without it Screen.web would give null.
   */
  @Before
  public void farmPage() throws Exception {
    Screen.session("anna", "hage-123");
    app = Screen.launch();
    a = app.get();
    web = Screen.web(a);
  }

  @After
  public void close() { app.destroy(); }

  /**
   * The clients are read back from the WebView's shadow on each call, so they are whatever
   * MainActivity last set.
   */
  private WebViewClient client() { return shadowOf(web).getWebViewClient(); }
  private WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }

  /**
   * Builds a GET with a gesture and no redirect. mainFrame decides whether the client treats it as
   * the page itself or as something inside it, such as an image.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** Whether the page's link is kept from loading in the app. */
  private boolean stopped(String url) { return client().shouldOverrideUrlLoading(web, request(url, true)); }

  /**
   * Takes the next started activity off the shadow's queue, so each call uses up one intent; null
   * means nothing was started since the last check.
   */
  private Uri openedOutside() {
    Intent next = shadowOf(a).getNextStartedActivity();
    return next == null ? null : next.getData();
  }

  @Test
  public void linkRules() {
    // The base address, with or without a slash, and the farm path with a query all load in the
    // app, and nothing is opened outside.
    assertFalse(stopped(Config.BASE + "/"));
    assertFalse(stopped(Config.BASE));
    assertFalse(stopped(Config.BASE + "/privat/farm?x=1"));
    assertNull(openedOutside());

    // /admin is on the site's own host but not part of the app, so it is stopped with a toast
    // instead of being opened elsewhere.
    assertTrue(stopped(Config.BASE + "/admin"));
    assertEquals("That part of " + MainActivity.SITE + " isn't in the app", ShadowToast.getTextOfLatestToast());

    // Other hosts, mailto:, tel: and the site's host on another port (the regex swaps the port for
    // 1) are each stopped and handed on with their exact Uri as data.
    for (String outside : new String[] { "https://example.org/a", "mailto:farm@example.org",
        "tel:+4612345", Config.BASE.replaceFirst(":\\d+$", ":1") + "/" }) {
      assertTrue(stopped(outside));
      assertEquals(Uri.parse(outside), openedOutside());
    }
    // An intent: link is stopped, but no activity is started for it.
    assertTrue(stopped("intent://scan/#Intent;end"));
    assertNull(openedOutside());

    // With checkActivities on, a start that no activity resolves fails, and the expected result is
    // a toast instead.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(stopped("https://example.org/b"));
    assertEquals("No app can open that link", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void loginPathEndsTheSession() {
    // FarmSite redirects /privat/farm to /login when there is no session, so reaching /login is
    // taken as the login running out: the cookie is cleared and the message is shown.
    assertTrue(stopped(Config.BASE + "/login"));
    Screen.await(() -> Screen.showing(a, "Your login has run out. Log in again."));
    assertNull(android.webkit.CookieManager.getInstance().getCookie(Config.BASE));
  }

  @Test
  public void aFailedPageShowsNoConnectionUntilAGoodLoad() {
    // An error for something inside the page (mainFrame false) leaves the page in place; only a
    // main-frame error shows No connection.
    client().onReceivedError(web, request(Config.BASE + "/x.png", false), null);
    assertFalse(Screen.showing(a, "No connection"));
    client().onReceivedError(web, request(Config.BASE + "/privat/farm", true), null);
    assertTrue(Screen.showing(a, "No connection"));

    // Try again reloads the WebView once. The message stays until a page both starts and finishes.
    Screen.tap(a, "Try again");
    assertEquals(1, shadowOf(web).getReloadInvocations());
    client().onPageStarted(web, Config.BASE + "/privat/farm", null);
    client().onPageFinished(web, Config.BASE + "/privat/farm");
    assertFalse(Screen.showing(a, "No connection"));
  }

  @Test
  public void locationAsksForThePermissionAndAnswersThePage() {
    // A one-slot array lets the lambda record the answer; null means the page has not been
    // answered yet.
    Boolean[] answer = new Boolean[1];
    chrome().onGeolocationPermissionsShowPrompt(Config.BASE, (origin, allow, retain) -> answer[0] = allow);
    // Request code 7 is the location request, and the page's callback waits for
    // onRequestPermissionsResult with that code.
    assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
    assertNull(answer[0]);
    // Fine denied but coarse granted still answers true, so either location permission is enough.
    a.onRequestPermissionsResult(7, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION },
        new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
    assertTrue(answer[0]);

    chrome().onGeolocationPermissionsShowPrompt(Config.BASE, (origin, allow, retain) -> answer[0] = allow);
    // A result with only a denied permission answers false.
    a.onRequestPermissionsResult(7, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
        new int[] { PackageManager.PERMISSION_DENIED });
    assertFalse(answer[0]);

    // With coarse already granted, the prompt is answered at once with no request; answer is reset
    // to null first so that the true is a fresh one.
    shadowOf(a).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    answer[0] = null;
    chrome().onGeolocationPermissionsShowPrompt(Config.BASE, (origin, allow, retain) -> answer[0] = allow);
    assertTrue(answer[0]);
  }

  @Test
  public void photoChooserOffersGalleryAndCameraAndHandsOnTheResult() throws Exception {
    // Registers a camera activity for ACTION_IMAGE_CAPTURE so that the chooser has a camera intent
    // to offer beside the gallery.
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new android.content.pm.ActivityInfo();
    camera.activityInfo.packageName = "camera.app";
    camera.activityInfo.name = "camera.app.Shoot";
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

    Uri[][] got = new Uri[1][];
    // Returning true takes the callback, and the chooser is started for result with request code
    // 8.
    assertTrue(chrome().onShowFileChooser(web, uris -> got[0] = uris, null));
    ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(8, started.requestCode);
    Intent chooser = started.intent;
    // The chooser's main intent asks for images of any type. Its first initial intent is the
    // camera, told to write to PhotoProvider's address.
    assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    Intent shoot = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(PhotoProvider.uri(), shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    // A camera result has no data Intent, so the test writes the photo file first and expects the
    // photo's address to be handed to the page.
    try (FileOutputStream out = new FileOutputStream(PhotoProvider.file(a))) { out.write(1); }
    shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] { PhotoProvider.uri() }, got[0]);

    Uri one = Uri.parse("content://gallery/1"), two = Uri.parse("content://gallery/2");
    chrome().onShowFileChooser(web, uris -> got[0] = uris, null);
    // A single pick arrives as the Intent's data.
    shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(one));
    assertArrayEquals(new Uri[] { one }, got[0]);

    chrome().onShowFileChooser(web, uris -> got[0] = uris, null);
    // Several picks arrive as ClipData, and each item is handed on in order.
    ClipData clip = ClipData.newRawUri("", one);
    clip.addItem(new ClipData.Item(two));
    Intent both = new Intent();
    both.setClipData(clip);
    shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, both);
    assertArrayEquals(new Uri[] { one, two }, got[0]);

    chrome().onShowFileChooser(web, uris -> got[0] = uris, null);
    // A cancelled result gives the page null, even with a Uri attached.
    shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, new Intent().setData(one));
    assertNull(got[0]);
  }

  @Test
  public void pageAlertAndConfirmAreAnsweredFromTheirDialogs() {
    Boolean[] ok = new Boolean[1];
    // Returning true means the app shows its own dialog; the JsResult's receiver records the
    // answer.
    assertTrue(chrome().onJsAlert(web, Config.BASE, "Saved", new JsResult(r -> { ok[0] = r.getResult(); })));
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Saved", shadowOf(alert).getMessage().toString());
    // An alert has only OK; its negative button is not shown.
    assertFalse(alert.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
    alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The answer arrives through the main looper, so await idles it until ok is set.
    Screen.await(() -> ok[0] != null);
    assertTrue(ok[0]);

    // Robolectric's JsResult records a cancel instead of answering the receiver.
    JsResult confirm = new JsResult(r -> { });
    chrome().onJsConfirm(web, Config.BASE, "Delete?", confirm);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    Screen.await(() -> shadowOf(confirm).wasCancelled());
  }
}
