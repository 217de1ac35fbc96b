/*
 * Covers the find button on HomeActivity from the press to the screen it opens. It checks the
 * no-image and no-network snackbars, a Firebase upload into the local storage folder under
 * users/<uid>, and where results open under each setting. It also checks that a failed upload
 * switches processor. Then it drives FirebaseUploader and GoogleUploader directly, through a
 * Recorder that keeps their reports and a local HttpServer standing in for Google's upload
 * endpoint.
 */
package com.syrirel.detection.upload;

import static com.syrirel.detection.Screens.idleUntil;
import static com.syrirel.detection.Screens.image;
import static com.syrirel.detection.Screens.shareIn;
import static com.syrirel.detection.Screens.snackbar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.github.clans.fab.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpServer;
import com.syrirel.detection.BrowseActivity;
import com.syrirel.detection.HomeActivity;
import com.syrirel.detection.MultiBrowseActivity;
import com.syrirel.detection.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Finding an image: the upload through either processor, and where the results open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
  /**
   * Kept in a field so that stopServer can shut it even when a test fails midway. Each
   * googleAgainst call replaces it, so a test that calls it again must stop the old one first.
   */
  private HttpServer server;

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  private static SharedPreferences preferences() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  /** Presses find and returns the screen that opens. */
  private static Intent find(HomeActivity home) {
    home.findViewById(R.id.fabFind).performClick();
    // Waits until the click's background work has started an activity. Peeking leaves the intent
    // in place; getNextStartedActivity then removes it, so the next find sees only the next one.
    idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
    return shadowOf(home).getNextStartedActivity();
  }

  @Test
  public void findNeedsAnImageAndANetwork() throws Exception {
    // This activity is built without a share intent, so there is no image and find must stop at
    // the no_image snackbar.
    HomeActivity empty = Robolectric.buildActivity(HomeActivity.class).setup().get();
    empty.findViewById(R.id.fabFind).performClick();
    idleUntil(() -> snackbar(empty) != null);
    assertEquals(empty.getString(R.string.no_image), snackbar(empty));

    // With the active network cleared, this activity has an image but no network, so only the
    // no_internet message can appear.
    shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    HomeActivity offline = shareIn(image("offline.jpg", 300, 200));
    offline.findViewById(R.id.fabFind).performClick();
    idleUntil(() -> snackbar(offline) != null);
    assertEquals(offline.getString(R.string.no_internet), snackbar(offline));
  }

  @Test
  public void firebaseStoresTheImageAndOpensTheResults() throws Exception {
    HomeActivity home = shareIn(image("firebase.jpg", 300, 200));
    String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    Intent results = find(home);
    assertEquals(MultiBrowseActivity.class.getName(), results.getComponent().getClassName());
    String link = results.getStringExtra("url");
    assertTrue(link, link.startsWith("https://firebasestorage.googleapis.com/"));
    assertTrue(link, link.endsWith(".jpg?alt=media"));
    // The link's path is the stored file's own path, whose two parent folders must read
    // users/<uid>.
    File stored = new File(Uri.parse(link).getPath());
    assertEquals("users/" + uid, stored.getParentFile().getParentFile().getName() + "/"
        + stored.getParentFile().getName());
    // Equal bytes show that the upload sent the cached image.jpg unchanged.
    assertArrayEquals(Files.readAllBytes(new File(home.getCacheDir(), "image.jpg").toPath()),
        Files.readAllBytes(stored.toPath()));
    assertEquals(100, ((FloatingActionButton) home.findViewById(R.id.fabFind)).getProgress());
  }

  @Test
  public void resultsOpenAsTheSettingsSayAndAnUnchangedImageIsNotUploadedAgain()
      throws Exception {
    HomeActivity home = shareIn(image("settings.jpg", 300, 200));
    String link = find(home).getStringExtra("url");

    // The link from the first find is reused below. An equal url after the settings change shows
    // that the unchanged image was not uploaded again.
    preferences().edit().putBoolean("multi_engines", false).commit();
    Intent single = find(home);
    assertEquals(BrowseActivity.class.getName(), single.getComponent().getClassName());
    assertEquals(link, single.getStringExtra("url"));

    // With browser "1" the link opens as an ACTION_VIEW intent whose data is the link.
    preferences().edit().putString("browser_list", "1").commit();
    Intent browser = find(home);
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(link, browser.getDataString());

    // Rotating changes the image, so the next find must upload again and get a new link.
    home.findViewById(R.id.btnRotate).performClick();
    assertNotEquals(link, find(home).getDataString());
  }

  @Test
  public void failedFindsShowTheErrorAndSwitchToTheOtherProcessor() throws Exception {
    // The recorder registers before the activity starts, so it sees every write. The first
    // recorded value is "0", written before the first failure switches to "1".
    preferences().edit().putString("process_list", "2").commit();
    List<String> stored = new ArrayList<>();
    SharedPreferences.OnSharedPreferenceChangeListener recorder = (prefs, key) -> {
      if ("process_list".equals(key)) {
        stored.add(prefs.getString(key, null));
      }
    };
    preferences().registerOnSharedPreferenceChangeListener(recorder);
    File broken = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.jpg");
    // Three bytes are not a valid image, so every upload attempt fails.
    Files.write(broken.toPath(), new byte[] {1, 2, 3});
    HomeActivity home = shareIn(broken);
    // Each press waits for the next processor value, so the four presses alternate between the two
    // processors.
    for (String next : new String[] {"1", "0", "1", "0"}) {
      home.findViewById(R.id.fabFind).performClick();
      idleUntil(() -> next.equals(preferences().getString("process_list", null)));
    }
    idleUntil(() -> home.getString(R.string.upload_error).equals(snackbar(home)));
    List<String> used = new ArrayList<>();
    // Each attempt logs which storage it used under the IMAGESEARCH tag. Four attempts should
    // alternate FireStorage and Google.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IMAGESEARCH")) {
      if (item.msg.startsWith("Storage: ")) {
        used.add(item.msg);
      }
    }
    assertEquals(Arrays.asList("Storage: FireStorage", "Storage: Google", "Storage: FireStorage",
        "Storage: Google"), used);
    assertEquals(Arrays.asList("0", "1", "0", "1", "0"), stored);
  }

  /** A context that records what an uploader reports. */
  static class Recorder extends ContextWrapper implements UploadListener {
    /**
     * Kept in call order. onProgress adds nothing, so the first entry is the uploader's final
     * success or error.
     */
    final List<String> reports = new ArrayList<>();

    Recorder() {
      super(RuntimeEnvironment.getApplication());
    }

    @Override
    public void onSuccess(String url) {
      reports.add("success " + url);
    }

    @Override
    public void onError(String msg) {
      reports.add("error " + msg);
    }

    @Override
    public void onProgress(int progress) {
    }
  }

  private static String upload(StorageUploader uploader, Recorder recorder) throws Exception {
    uploader.uploadFile(image("upload.jpg", 300, 200));
    idleUntil(() -> !recorder.reports.isEmpty());
    return recorder.reports.get(0);
  }

  @Test
  public void firebaseWithoutAUserIsNotAuthorized() throws Exception {
    // Clears the stub's signed-in user by reflection, so FirebaseUploader finds no user and
    // reports "Not Authorized!".
    Field user = FirebaseAuth.class.getDeclaredField("currentUser");
    user.setAccessible(true);
    user.set(FirebaseAuth.getInstance(), null);
    Recorder recorder = new Recorder();
    assertEquals("error Not Authorized!", upload(new FirebaseUploader(recorder), recorder));
  }

  /** Answers the upload with the given status and Location, and serves the page it names. */
  private GoogleUploader googleAgainst(Recorder recorder, int status, boolean location,
      String page, List<String> received) throws Exception {
    // Port 0 lets the system pick a free port, and base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/upload", exchange -> {
      // ISO-8859-1 maps every byte to one char, so the binary JPEG body decodes without loss and
      // its multipart headers can be searched.
      received.add(exchange.getRequestMethod() + " " + new String(
          exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
      if (location) {
        exchange.getResponseHeaders().add("Location", base + "/page");
      }
      // A length of -1 sends no body; the uploader reads only the status and the Location header.
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.createContext("/page", exchange -> {
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    GoogleUploader uploader = new GoogleUploader(recorder);
    // Points the uploader at the local server instead of its configured address.
    uploader.uploadUrl = base + "/upload";
    return uploader;
  }

  @Test
  public void googleUploadReadsTheResultImageFromTheRedirectPage() throws Exception {
    Recorder recorder = new Recorder();
    List<String> received = new ArrayList<>();
    // The page holds two images. The expected result is the second, protocol-relative one
    // completed with https, so "/logo.png" must be skipped.
    String page = "<html><body><img src=\"/logo.png\"><img src=\"//images.test/found.jpg\">"
        + "</body></html>";
    assertEquals("success https://images.test/found.jpg",
        upload(googleAgainst(recorder, 302, true, page, received), recorder));
    assertTrue(received.get(0).startsWith("POST "));
    assertTrue(received.get(0).contains("name=\"" + recorder.getString(R.string.google_upload_key)
        + "\"; filename=\"upload.jpg\""));
  }

  @Test
  public void googleUploadReportsEveryOtherAnswerAsAnError() throws Exception {
    List<String> received = new ArrayList<>();
    String page = "<html><body><img src=\"//images.test/found.jpg\"></body></html>";
    Recorder ok = new Recorder();
    // Status 200 with a Location header gives "Wrong HTTP header". Status 302 without Location
    // gives "Null Google link". A page without an img gives "Null Link!".
    assertEquals("error Wrong HTTP header", upload(googleAgainst(ok, 200, true, page, received), ok));
    server.stop(0);
    Recorder noLocation = new Recorder();
    assertEquals("error Null Google link",
        upload(googleAgainst(noLocation, 302, false, page, received), noLocation));
    server.stop(0);
    Recorder noImage = new Recorder();
    assertEquals("error Null Link!",
        upload(googleAgainst(noImage, 302, true, "<html></html>", received), noImage));
  }
}
