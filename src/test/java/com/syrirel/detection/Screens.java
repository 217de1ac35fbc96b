package com.syrirel.detection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.commonsware.cwac.provider.StreamProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the tests share: images they make, the share start, waiting and reading the screen. */
public final class Screens {
  private Screens() {
  }

  /**
   * Creates the manifest's provider, as Android does when the app starts. FileProvider keeps the
   * folders it serves in a static cache that outlives Robolectric's folders of an earlier test, so
   * that cache is emptied first.
   */
  public static void installProvider() throws Exception {
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
    Robolectric.buildContentProvider(StreamProvider.class).create(
        RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(
            "com.syrirel.detection", PackageManager.GET_META_DATA));
  }

  /** Runs the main looper, with real time for background threads, until the condition holds. */
  public static void idleUntil(BooleanSupplier condition) {
    for (int i = 0; i < 400; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (condition.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(25);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("condition not reached");
  }

  /** A JPEG whose left half is red and right half blue, under a green stripe along the top. */
  public static File image(String name, int width, int height) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    for (int x = 0; x < width / 2; x++) {
      for (int y = 0; y < height; y++) {
        bitmap.setPixel(x, y, Color.RED);
      }
    }
    for (int y = 0; y < height / 10; y++) {
      for (int x = 0; x < width; x++) {
        bitmap.setPixel(x, y, Color.GREEN);
      }
    }
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    return file;
  }

  /** HomeActivity started as a share of the file from another app, shown and focused. */
  public static HomeActivity shareIn(File file) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
        .setAction(Intent.ACTION_SEND).setType("image/*")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    ActivityController<HomeActivity> controller =
        Robolectric.buildActivity(HomeActivity.class, intent).setup();
    HomeActivity home = controller.get();
    idleUntil(() -> home.findViewById(R.id.progress).getVisibility() == View.GONE);
    controller.windowFocusChanged(true);
    return home;
  }

  public static boolean red(int color) {
    return Color.red(color) > 200 && Color.blue(color) < 80;
  }

  public static boolean green(int color) {
    return Color.green(color) > 200 && Color.red(color) < 80;
  }

  /** The text of the snackbar that shows, or null. */
  public static String snackbar(Activity activity) {
    View text = activity.getWindow().getDecorView()
        .findViewById(com.google.android.material.R.id.snackbar_text);
    return text == null ? null : ((TextView) text).getText().toString();
  }

  public static <T extends View> T find(View root, Class<T> type) {
    if (type.isInstance(root)) {
      return type.cast(root);
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
