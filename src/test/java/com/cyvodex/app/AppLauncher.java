/*
 * Launches MainActivity under Robolectric the way a user would: with a VIEW intent carrying the
 * link property as its URI, or with a launcher MAIN intent, plus the optional screen extra. It
 * then reports what the activity shows. It reuses MainActivityTest.web to reach the WebView, walks
 * the decor view depth-first printing visible texts, and renders the same decor view into a bitmap
 * written as a PNG.
 */
package com.cyvodex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone's home screen does, in its host Robolectric (not part of the test
 * run): mvn -q test -Dtest=AppLauncher [-Dlink=groupos://meta-finish/TOKEN] [-Dscreen=alerts].
 * Prints the address the WebView loaded and the texts on the screen, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class AppLauncher {

  @Test
  public void start() throws Exception {
    String link = System.getProperty("link");
    Intent intent = link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link))
        : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (System.getProperty("screen") != null) intent.putExtra("screen", System.getProperty("screen"));
    // setup() takes the activity through create, start, resume and visible, so the decor view is
    // laid out and has the size the bitmap needs.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    System.out.println("loaded: " + shadowOf(MainActivityTest.web(activity)).getLastLoadedUrl());
    View screen = activity.getWindow().getDecorView();
    print(screen);
    // At xhdpi one dp is two pixels, so the 360dp-wide screen of the qualifiers gives a picture
    // about 720 pixels wide.
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    // The canvas receives real pixels only because the class runs in Robolectric's native graphics
    // mode.
    screen.draw(new Canvas(picture));
    // The path is relative to the working directory, so the run must start where a target folder
    // exists, as mvn does from the project root.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("picture: target/screen.png");
  }

  private static void print(View view) {
    // isShown also checks every ancestor, so texts inside a hidden or gone cover are not printed.
    if (view instanceof TextView && view.isShown()) System.out.println("text: " + ((TextView) view).getText());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
