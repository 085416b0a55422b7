/*
 * The start: launches the app under Robolectric, its host here, against the stand-in site from
 * stubs/, and prints what the screen shows; a picture of it goes to target/screen.png. With
 * -Dusername and -Dpassword it logs in through the form first:
 *   mvn -q test -Dtest=Start -Dusername=anna -Dpassword=hage-123
 */
package se.norvedex.farmmanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    MainActivity app = Screen.launch().get();
    String username = System.getProperty("username"), password = System.getProperty("password");
    if (username != null && password != null && Screen.showing(app, Tr.t("Log in"))) {
      Screen.logIn(app, username, password);
      Screen.await(() -> !Screen.showing(app, Tr.t("Logging in…")));
    }
    System.out.print(Screen.says(app));

    View screen = app.getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    try (OutputStream out = new FileOutputStream("target/screen.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("picture: target/screen.png");
  }
}
