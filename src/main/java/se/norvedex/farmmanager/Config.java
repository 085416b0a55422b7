/*
 * Holds the site address and build version that Api uses for its URL, Origin, cookie scope and
 * User-Agent.
 */
package se.norvedex.farmmanager;

/** The fixed details the app needs. */
final class Config {
  private Config() {}

  /** Where the website lives. */
  static final String BASE = "https://farm-site.example";
  /** This build's version, sent in the User-Agent. */
  static final String VERSION = "1.6";
}
