/*
 * Lets other apps read or write one cached JPEG through a content URI. `file` fixes its place
 * under the cache and makes the folder, and `uri` builds the matching address. `fileFor` checks
 * each incoming URI's last segment against `NAME` before `openFile` or `query` touch the file.
 * `insert`, `delete` and `update` throw instead of changing anything.
 */
package se.norvedex.farmmanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the one cached photo and nothing else: no other name is ever answered. */
public final class PhotoProvider extends ContentProvider {
  /**
   * `uri` builds addresses on this authority, so it has to be the one this provider is registered
   * under.
   */
  static final String AUTHORITY = "se.norvedex.farmmanager.photos";
  static final String NAME = "shot.jpg";

  /** Where the photo is kept: photos/shot.jpg in the app's cache. */
  static File file(Context context) {
    File dir = new File(context.getCacheDir(), "photos");
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    return new File(dir, NAME);
  }

  static Uri uri() {
    return Uri.parse("content://" + AUTHORITY + "/" + NAME);
  }

  /** The one file, and only if that is what this URI really names. */
  private File fileFor(Uri uri) throws FileNotFoundException {
    // Only the last segment is compared, so any path ending in "shot.jpg" reaches the same file;
    // every other name gets FileNotFoundException.
    if (!NAME.equals(uri.getLastPathSegment())) throw new FileNotFoundException(String.valueOf(uri));
    return file(getContext());
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // `parseMode` turns strings such as "r" or "rw" into flags, so a caller granted write access
    // can fill the file.
    return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
    File file;
    // An unknown name yields a null cursor rather than an exception.
    try { file = fileFor(uri); } catch (FileNotFoundException e) { return null; }
    MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
    // `length` is 0 while the file does not exist yet.
    cursor.addRow(new Object[] { NAME, file.length() });
    return cursor;
  }

  /**
   * Answers image/jpeg for any URI, even one that `fileFor` would reject.
   */
  @Override public String getType(Uri uri) { return "image/jpeg"; }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
  /**
   * Nothing to set up, since `file` makes the folder on demand.
   */
  @Override public boolean onCreate() { return true; }
}
