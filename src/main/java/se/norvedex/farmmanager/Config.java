/*
 * Holds the site address and build version that Api uses for its URL, Origin, cookie scope and
 * User-Agent.
 */
package se.norvedex.farmmanager;

/** The fixed details the app needs. */
final class Config {
  private Config() {}

  /** Where the website lives; the system property farm.site points it elsewhere, for runs and
   *  tests. */
  static final String BASE = System.getProperty("farm.site", "https://farm-site.example");
  /** This build's version, sent in the User-Agent. */
  static final String VERSION = "1.6";
}
