/*
 * Uses PhotoProvider only through the application's ContentResolver. The one photo address can be
 * written, read back and queried for its name and byte size. Any other name fails, and insert,
 * update and delete each throw.
 */
package se.norvedex.farmmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: the camera writes the one photo through its content address and the page reads it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoProviderTest {
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  @Test
  public void theOnePhotoIsWrittenAndReadThroughItsAddress() throws Exception {
    // Mode "rw" opens the photo file for writing, and the same three bytes must come back through
    // openInputStream.
    try (OutputStream out = resolver.openOutputStream(PhotoProvider.uri(), "rw")) { out.write(new byte[] { 1, 2, 3 }); }
    try (InputStream in = resolver.openInputStream(PhotoProvider.uri())) {
      assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
    }
    // With no projection the query still gives the OpenableColumns a picker reads:
    // PhotoProvider.NAME and the file's current size, 3 after the write above.
    try (Cursor row = resolver.query(PhotoProvider.uri(), null, null, null, null)) {
      row.moveToFirst();
      assertEquals(PhotoProvider.NAME, row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(3, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
    }
  }

  @Test
  public void noOtherNameIsAnsweredAndNothingIsChanged() {
    // Same authority with another file name: reading throws FileNotFoundException, and a query
    // gives null, not an empty cursor.
    Uri other = Uri.parse("content://" + PhotoProvider.AUTHORITY + "/other.jpg");
    assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(other));
    assertNull(resolver.query(other, null, null, null, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.insert(PhotoProvider.uri(), new ContentValues()));
    assertThrows(UnsupportedOperationException.class, () -> resolver.update(PhotoProvider.uri(), new ContentValues(), null, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.delete(PhotoProvider.uri(), null, null));
  }
}
