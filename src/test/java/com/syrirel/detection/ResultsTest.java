/*
 * Opens BrowseActivity, which shows one search engine, and MultiBrowseActivity, which shows
 * several in tabs, each started with an image link after the engine preference is written. page()
 * finds the WebView that shows, reading the ViewPager's current fragment for the tabbed screen.
 * Menu actions are driven with clickMenuItem, and the intents they start are read through
 * started(), which unwraps choosers. Image actions fake a WebView hit test and open its context
 * menu, against a local HTTP server that serves an 8 by 8 red PNG.
 */
package com.syrirel.detection;

import static com.syrirel.detection.Screens.idleUntil;
import static com.syrirel.detection.Screens.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;
import com.syrirel.detection.search.BingSearchEngine;
import com.syrirel.detection.search.GoogleSearchEngine;
import com.syrirel.detection.search.SearchEngine;
import com.syrirel.detection.search.YandexSearchEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The results screens, with one engine and with several: page and image actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsTest {
  /**
   * The image link every results screen is started with; each engine's expected URL is built from
   * it.
   */
  private static final String LINK = "https://images.test/photo.jpg";
  private final Context context = RuntimeEnvironment.getApplication();

  /** The results screen, started with the image link, after choosing the engine in settings. */
  private static <T extends Activity> T open(Class<T> screen, String engine) {
    // commit rather than apply, so the choice is stored before the screen is built.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("search_engine_list", engine).commit();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("url", LINK);
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  private static Activity[] bothScreens() {
    // Both screens with engine "0", so each loop runs the same checks on the single and the tabbed
    // screen.
    return new Activity[] {open(BrowseActivity.class, "0"), open(MultiBrowseActivity.class, "0")};
  }

  /** The WebView of the page that shows. */
  private static WebView page(Activity screen) {
    if (screen instanceof BrowseActivity) {
      return screen.findViewById(R.id.webView);
    }
    MultiBrowseActivity multi = (MultiBrowseActivity) screen;
    // FragmentPagerAdapter tags its fragments "android:switcher:" plus the container id and the
    // item id, which is the position unless overridden; the wait covers a fragment added after a
    // page change.
    String tag = "android:switcher:" + R.id.container + ":" + multi.viewPager.getCurrentItem();
    idleUntil(() -> multi.getSupportFragmentManager().findFragmentByTag(tag) != null);
    Fragment fragment = multi.getSupportFragmentManager().findFragmentByTag(tag);
    return fragment.requireView().findViewById(R.id.webView);
  }

  private static Intent started(Activity screen) {
    Intent intent = shadowOf(screen).getNextStartedActivity();
    // Some actions go through a chooser, whose wrapped intent holds the action and extras the
    // tests check.
    return Intent.ACTION_CHOOSER.equals(intent.getAction())
        ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
  }

  @Test
  public void severalEnginesShowInTabsOpeningOnTheChosenOne() {
    // With value "3" the tabbed screen must open on the third of three tabs.
    MultiBrowseActivity multi = open(MultiBrowseActivity.class, "3");
    ViewPager pager = multi.findViewById(R.id.container);
    assertEquals(2, pager.getCurrentItem());
    TabLayout tabs = multi.findViewById(R.id.tabs);
    assertEquals(3, tabs.getTabCount());
    SearchEngine[] engines = {new GoogleSearchEngine(context), new YandexSearchEngine(context),
        new BingSearchEngine(context)};
    for (int i = 0; i < engines.length; i++) {
      assertNotNull(tabs.getTabAt(i).getIcon());
      pager.setCurrentItem(i);
      // Each tab's page must load that engine's URL for the link, which fixes the tab order as
      // Google, Yandex, Bing.
      assertEquals(engines[i].buildUrl(LINK), page(multi).getUrl());
    }
  }

  @Test
  public void oneEngineLoadsTheChosenEngine() {
    Activity browse = open(BrowseActivity.class, "2");
    // Value "2" on the single screen must load the Yandex URL.
    assertEquals(new YandexSearchEngine(context).buildUrl(LINK), page(browse).getUrl());
  }

  @Test
  public void pageActionsCopyShareOpenAndGoBack() {
    for (Activity screen : bothScreens()) {
      WebView web = page(screen);
      String url = web.getUrl();
      shadowOf(screen).clickMenuItem(R.id.action_copy_url);
      ClipboardManager clipboard = (ClipboardManager) context.getSystemService(
          Context.CLIPBOARD_SERVICE);
      // Copy must put the page URL on the clipboard and say so in a snackbar.
      assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
      idleUntil(() -> snackbar(screen) != null);
      assertEquals(context.getString(R.string.page_url_copied), snackbar(screen));

      shadowOf(screen).clickMenuItem(R.id.action_share_url);
      String text = started(screen).getStringExtra(Intent.EXTRA_TEXT);
      // The shared text must hold the page URL, the result text and the app link.
      assertTrue(text.contains(url) && text.contains(context.getString(R.string.result_text))
          && text.contains(context.getString(R.string.app_url)));

      shadowOf(screen).clickMenuItem(R.id.action_open_browser);
      Intent browser = started(screen);
      assertEquals(Intent.ACTION_VIEW, browser.getAction());
      assertEquals(url, browser.getDataString());

      // With no URL loaded, open in browser must start nothing.
      web.loadUrl(null);
      shadowOf(screen).clickMenuItem(R.id.action_open_browser);
      assertNull(shadowOf(screen).getNextStartedActivity());

      // Two history entries let back step once within the page: the first press returns to the
      // first URL and keeps the screen, the second finishes it.
      shadowOf(web).pushEntryToHistory(url);
      shadowOf(web).pushEntryToHistory("https://second.test/");
      screen.onBackPressed();
      assertFalse(screen.isFinishing());
      assertEquals(url, web.getUrl());
      screen.onBackPressed();
      assertTrue(screen.isFinishing());
    }
    // A fresh tabbed screen, whose up arrow must finish it.
    Activity up = bothScreens()[1];
    shadowOf(up).clickMenuItem(android.R.id.home);
    assertTrue(up.isFinishing());
  }

  /** Long-presses the page on a hit of the given type and answers the menu, if one shows. */
  private static boolean longPress(Activity screen, int type, String url, int item) {
    // Reset so a dialog left by an earlier press is not taken for this one.
    ShadowAlertDialog.reset();
    WebView web = page(screen);
    shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
    // WebView's own long press ends here on a device; Robolectric's WebView does nothing on it.
    web.showContextMenu();
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    // A hit type with no menu, such as a plain link, returns false.
    if (menu == null) {
      return false;
    }
    shadowOf(menu).clickOnItem(item);
    return true;
  }

  @Test
  public void imageActionsCopySaveAndShare() throws Exception {
    // Port 0 lets the system pick a free port, read back below to build the image URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    red.eraseColor(Color.RED);
    red.compress(Bitmap.CompressFormat.PNG, 100, png);
    // Each request to /cat.png gets the PNG with its exact length.
    server.createContext("/cat.png", exchange -> {
      exchange.sendResponseHeaders(200, png.size());
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(png.toByteArray());
      }
    });
    server.start();
    String image = "http://127.0.0.1:" + server.getAddress().getPort() + "/cat.png";
    // Shared images are handed out through the app's content provider, so it must exist first.
    Screens.installProvider();
    try {
      for (Activity screen : bothScreens()) {
        // Menu items 0, 1 and 2 are copy, save and share, as the checks below show; a plain link
        // shows no menu at all.
        assertFalse(longPress(screen, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://a.test/", 0));
        assertTrue(longPress(screen, WebView.HitTestResult.IMAGE_TYPE, image, 0));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(
            Context.CLIPBOARD_SERVICE);
        assertEquals(image, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Denied write permission makes save ask for it; the answers are then fed back by hand.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPress(screen, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image, 1);
        int request = shadowOf(screen).getLastRequestedPermission().requestCode;
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        screen.onRequestPermissionsResult(request, asked, denied);
        // While a rationale may still show, the denial gives the permission error; once it may
        // not, the permanent denial message.
        idleUntil(() -> context.getString(R.string.permission_error).equals(snackbar(screen)));
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);
        screen.onRequestPermissionsResult(request, asked, denied);
        idleUntil(() -> context.getString(R.string.permission_permanent_denied)
            .equals(snackbar(screen)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[0]);
        // A link with no extension must be queued in DownloadManager and saved into Downloads as
        // cat.jpg.
        longPress(screen, WebView.HitTestResult.IMAGE_TYPE, image.replace("cat.png", "cat"), 1);
        DownloadManager downloads = (DownloadManager) context.getSystemService(
            Context.DOWNLOAD_SERVICE);
        int count = shadowOf(downloads).getRequestCount();
        // The last request is the one from this press; earlier loop rounds queued others.
        DownloadManager.Request saved = shadowOf(downloads).getRequest(count - 1);
        assertEquals(image.replace("cat.png", "cat"), shadowOf(saved).getUri().toString());
        assertTrue(shadowOf(saved).getDestination().toString().endsWith("/Download/cat.jpg"));

        // Cleared so the wait below sees only the share start.
        shadowOf(screen).clearNextStartedActivities();
        longPress(screen, WebView.HitTestResult.IMAGE_TYPE, image, 2);
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent share = started(screen);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // A linked image is downloaded into files/ion and offered as ion/image.png with a read
        // grant; the stream's available count equals the served PNG's size.
        assertEquals("content://com.syrirel.detection/ion/image.png", stream.toString());
        assertEquals(png.size(), context.getContentResolver().openInputStream(stream).available());

        // As on a fresh install: only Ion's own download makes files/ion.
        for (File file : new File(context.getFilesDir(), "ion").listFiles()) {
          assertTrue(file.delete());
        }
        assertTrue(new File(context.getFilesDir(), "ion").delete());
        // The same PNG as a data URL, which the share has to decode itself.
        String data = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), 0);
        longPress(screen, WebView.HitTestResult.IMAGE_TYPE, data, 2);
        Intent dataShare = started(screen);
        assertEquals(Intent.ACTION_SEND, dataShare.getAction());
        Uri decoded = dataShare.getParcelableExtra(Intent.EXTRA_STREAM);
        // The decoded data is offered as ion/image.jpg and still reads as 8 pixels wide and red.
        assertEquals("content://com.syrirel.detection/ion/image.jpg", decoded.toString());
        Bitmap shared = BitmapFactory.decodeStream(
            context.getContentResolver().openInputStream(decoded));
        assertEquals(8, shared.getWidth());
        assertTrue(Screens.red(shared.getPixel(4, 4)));

        // The download manager takes no data URL, so saving decodes it into Downloads.
        longPress(screen, WebView.HitTestResult.IMAGE_TYPE, data, 1);
        File download = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS), "image.jpg");
        assertTrue(Screens.red(BitmapFactory.decodeFile(download.getPath()).getPixel(4, 4)));
        // Deleted so the next loop round checks a fresh file.
        assertTrue(download.delete());
        // A payload that is no image shares nothing and says so.
        longPress(screen, WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,AAAA", 2);
        idleUntil(() -> context.getString(R.string.share_error).equals(snackbar(screen)));
        // The failed share must start nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
      }
    } finally {
      // Stops the server with no delay, also when an assertion failed.
      server.stop(0);
    }
  }
}
