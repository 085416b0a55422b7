/*
 * Tests Tr's lookup and its saved language and units. These live in static fields that stay set
 * between tests, so each test sets them or loads them first.
 */
package se.norvedex.farmmanager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Language and units, which every screen and page takes. */
@RunWith(RobolectricTestRunner.class)
public class TrTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void swedishIsLookedUpThenFilledAndAnUnknownTextStaysEnglish() {
    Tr.lang = "sv";
    // With sv the English pattern is looked up and then filled with the number; a text with no
    // Swedish entry comes back unchanged.
    assertEquals("Kunde inte logga in (401)", Tr.t("Couldn't log in (%d)", 401));
    assertEquals("Not in the list", Tr.t("Not in the list"));
    Tr.lang = "en";
    assertEquals("Couldn't log in (401)", Tr.t("Couldn't log in (%d)", 401));
  }

  @Test
  public void savedChoicesSurviveARestartAndSwedishKeepsTheEnglishUnits() {
    Tr.load(context);
    assertEquals("lang=en&units=imperial", Tr.query()); // a US phone with nothing saved
    Tr.save(context, "en", "metric");
    // Swedish with imperial still gives metric, yet englishUnits keeps the metric saved earlier
    // with English.
    Tr.save(context, "sv", "imperial");
    assertEquals("lang=sv&units=metric", Tr.query());

    Tr.lang = "en";
    Tr.units = "imperial";
    // The fields are reset by hand so that the query after load can only come from what was saved.
    Tr.load(context);
    assertEquals("lang=sv&units=metric", Tr.query());
    assertEquals("metric", Tr.englishUnits(context));
  }

  @Test
  @Config(qualifiers = "sv-rSE")
  public void aSwedishPhoneStartsInSwedish() {
    Tr.load(context);
    assertEquals("lang=sv&units=metric", Tr.query());
  }
}
