/*
 * Checks Api.call against the local FarmSite server. A login leaves a sid cookie in CookieManager
 * that the next call carries. A reply that isn't JSON comes back with its status, a null body and
 * an empty error.
 */
package se.norvedex.farmmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What every job's call to the site rests on: the shared cookie and the reply's body. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
  @Test
  public void theSessionCookieIsKeptForTheNextCall() throws Exception {
    Api.Result login = Screen.session("anna", "hage-123");
    assertEquals("Anna Berg", login.body.getJSONObject("user").getString("displayName"));
    assertEquals("", login.error());
    assertTrue(CookieManager.getInstance().getCookie(Config.BASE).startsWith("sid="));
    // /api/me answers 401 without a live session, so a 200 here shows the login's cookie was sent
    // along.
    assertEquals(200, Api.call("GET", "/api/me", null).status);
  }

  @Test
  public void aReplyWithoutJsonHasNoBody() throws Exception {
    // site() only starts the server and sets its address, with no login, and "/" serves HTML.
    Screen.site();
    Api.Result page = Api.call("GET", "/", null);
    assertEquals(200, page.status);
    assertNull(page.body);
    assertEquals("", page.error());
  }
}
