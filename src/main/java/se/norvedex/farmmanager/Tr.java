/*
 * Translates the app's English screen texts into Swedish and keeps the language and units
 * settings. The SV map is keyed by the exact English text. `t` looks a text up only when lang is
 * "sv" and falls back to the English. lang and units are shared static state: `load` fills them
 * from SharedPreferences, `save` changes and stores them, and `query` passes them to the site.
 * Swedish always forces metric units.
 */
package se.norvedex.farmmanager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The words the app's own screens use, with their Swedish translations. */
final class Tr {
  private Tr() {}

  /** The app's language for its own screens: the saved setting, and failing that the phone's. */
  static String lang = "en";

  /**
   * Keys must match the English text character for character, including the "…" sign; a missing
   * key simply shows the English.
   */
  private static final Map<String, String> SV = new HashMap<>();
  /**
   * Putting the same English text twice would keep only the later translation.
   */
  private static void sv(String en, String v) { SV.put(en, v); }
  static {
    sv("Username", "Användarnamn");
    sv("Password", "Lösenord");
    sv("Log in", "Logga in");
    sv("Logging in…", "Loggar in…");
    sv("No account yet? Make one on %s", "Inget konto än? Skapa ett på %s");
    sv("Type your username and password", "Skriv ditt användarnamn och lösenord");
    sv("Couldn't log in (%d)", "Kunde inte logga in (%d)");
    sv("Can't reach %s. Check the connection and try again.", "Når inte %s. Kolla anslutningen och försök igen.");
    sv("Your login has run out. Log in again.", "Din inloggning har gått ut. Logga in igen.");
    sv("%s answered %d. Try again in a little while.", "%s svarade %d. Försök igen om en stund.");
    sv("Weather", "Väder");
    sv("Farm", "Gården");
    sv("Account", "Konto");
    sv("You're not on a farm yet", "Du är inte med på någon gård än");
    sv("Ask the site owner to put you on one, then check again.", "Be den som äger sidan att lägga till dig, och kolla sedan igen.");
    sv("Check again", "Kolla igen");
    sv("Still not on a farm", "Fortfarande inte med på någon gård");
    sv("Logged in as", "Inloggad som");
    sv("Log out", "Logga ut");
    sv("Language", "Språk");
    sv("Units", "Enheter");
    sv("Cattleplan %s · the weather and the farm from %s", "Cattleplan %s · vädret och gården från %s");
    sv("That part of %s isn't in the app", "Den delen av %s finns inte i appen");
    sv("No connection", "Ingen anslutning");
    sv("Can't reach %s right now.", "Når inte %s just nu.");
    sv("Try again", "Försök igen");
    sv("No app can open that link", "Ingen app kan öppna länken");
    sv("Add a photo", "Lägg till ett foto");
    sv("OK", "OK");
    sv("Cancel", "Avbryt");
    sv("Wrong username or password", "Fel användarnamn eller lösenord");
    sv("Too many tries. Wait 15 minutes and try again", "För många försök. Vänta 15 minuter och försök igen");
    sv("This account is turned off. Ask the site owner", "Kontot är avstängt. Fråga den som äger sidan");
  }

  static String t(String en) {
    // Any lang value other than "sv" shows English.
    if ("sv".equals(lang)) {
      String tr = SV.get(en);
      if (tr != null) return tr;
    }
    return en;
  }

  static String t(String en, Object... args) {
    // The format string is translated first, then filled. In Swedish, t("Couldn't log in (%d)",
    // 401) gives "Kunde inte logga in (401)". Locale.ROOT keeps number formatting the same in both
    // languages.
    return String.format(Locale.ROOT, t(en), args);
  }

  private static SharedPreferences prefs(Context ctx) {
    // One private preferences file holds both the "lang" and "units" keys.
    return ctx.getSharedPreferences("farm-manager", Context.MODE_PRIVATE);
  }

  /** The units in use. Swedish always uses metric; English uses the saved choice. */
  static String units = "metric";
  /** The saved units for English, defaulting to imperial in the US and metric elsewhere. */
  static String englishUnits(Context ctx) {
    // With nothing saved and the phone region set to US, this gives "imperial".
    return prefs(ctx).getString("units",
        "US".equals(Locale.getDefault().getCountry()) ? "imperial" : "metric");
  }

  /** Reads the saved language and units. */
  static void load(Context ctx) {
    // With nothing saved, any phone language other than Swedish falls back to "en".
    lang = prefs(ctx).getString("lang", Locale.getDefault().getLanguage().equals("sv") ? "sv" : "en");
    // Units are read after lang because Swedish overrides the stored choice.
    units = "sv".equals(lang) ? "metric" : englishUnits(ctx);
  }

  static void save(Context ctx, String lng, String unt) {
    lang = lng;
    units = "sv".equals(lng) ? "metric" : unt;
    SharedPreferences.Editor ed = prefs(ctx).edit().putString("lang", lang);
    // Swedish does not overwrite "units", so the earlier English choice comes back once English is
    // picked again.
    if (!"sv".equals(lng)) ed.putString("units", unt);
    ed.apply();
  }

  /** The settings as the site wants them on the end of an address. */
  static String query() {
    // With Swedish selected this gives "lang=sv&units=metric".
    return "lang=" + lang + "&units=" + units;
  }
}
