package com.syrirel.detection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: Android resolves the launcher activity from the manifest, creates it
 * through the application class and runs it; this writes a PNG of its window into target/. With
 * -Dimage=FILE it starts the activity as a share from another app does. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    ActivityInfo info = context.getPackageManager().resolveActivity(launcher, 0).activityInfo;
    Intent intent = launcher;
    String image = System.getProperty("image", "");
    if (!image.isEmpty()) {
      intent = new Intent(Intent.ACTION_SEND).setType("image/*")
          .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image).getAbsoluteFile()));
    }
    intent.setClassName(context, info.name);
    Activity activity = Robolectric.buildActivity(
        Class.forName(info.name).asSubclass(Activity.class), intent).setup().windowFocusChanged(true).get();
    for (int i = 0; i < 40; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
      Thread.sleep(50);
    }
    View window = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
        Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    File png = new File("target", image.isEmpty() ? "start.png" : "start-image.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen written to " + png.getAbsolutePath());
  }
}
