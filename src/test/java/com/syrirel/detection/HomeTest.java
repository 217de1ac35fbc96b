/*
 * Drives HomeActivity and CropActivity under Robolectric with native graphics, so real JPEGs from
 * Screens.image are decoded and their pixel colours checked. Most tests enter by Screens.shareIn,
 * press a tool button, then press crop. Crop writes the image as it then stands into
 * cache/image.jpg and starts the crop screen, and prepared() reads that file back. The test image
 * has a red left half, a blue right half and a green top stripe, so each turn or mirror moves a
 * known colour to a known pixel. Robolectric only records started activities, so their results are
 * handed back with receiveResult on the recorded intent.
 */
package com.syrirel.detection;

import static com.syrirel.detection.Screens.idleUntil;
import static com.syrirel.detection.Screens.image;
import static com.syrirel.detection.Screens.red;
import static com.syrirel.detection.Screens.shareIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.clans.fab.FloatingActionMenu;
import com.isseiaoki.simplecropview.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The home screen: taking an image in, rotating, flipping and cropping it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class HomeTest {

  /**
   * The drawable the home image view holds; tests compare its intrinsic width with the source
   * image's width, or its identity across a failed load.
   */
  private static Drawable shown(Activity home) {
    return ((ImageView) home.findViewById(R.id.image)).getDrawable();
  }

  /**
   * Decodes cache/image.jpg, the file that pressing crop writes and the crop screen saves over;
   * BitmapFactory gives null if the file is missing or unreadable.
   */
  private static Bitmap prepared(Activity activity) {
    return BitmapFactory.decodeFile(new File(activity.getCacheDir(), "image.jpg").getPath());
  }

  /**
   * A 400 by 300 share shows at its own width, and the window focus that shareIn gives makes the
   * find button and the image tools visible.
   */
  @Test
  public void sharedImageShowsAndFocusRevealsFindAndTools() throws Exception {
    HomeActivity home = shareIn(image("shared.jpg", 400, 300));
    assertEquals(400, shown(home).getIntrinsicWidth());
    assertEquals(View.VISIBLE, home.findViewById(R.id.fabFind).getVisibility());
    assertEquals(View.VISIBLE, home.findViewById(R.id.image_tools).getVisibility());
  }

  /**
   * The gallery button must start a GET_CONTENT pick for any image type with request code 100; the
   * results below are handed back against that same intent.
   */
  @Test
  public void galleryPickShowsImageAndUnreadablePickChangesNothing() throws Exception {
    HomeActivity home = shareIn(image("first.jpg", 400, 300));
    home.findViewById(R.id.fabGallery).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    assertEquals("image/*", pick.intent.getType());
    assertEquals(100, pick.requestCode);

    // A result pointing at a file that was never written must leave the very same drawable in
    // place, so identity is checked rather than size.
    Drawable before = shown(home);
    shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(new File(home.getFilesDir(), "missing.jpg"))));
    // The condition holds at once, so this only idles the main looper for one 50 ms slice, enough
    // for a failed load to post back.
    idleUntil(() -> true);
    assertSame(before, shown(home));

    shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(image("picked.jpg", 200, 100))));
    // A readable 200 by 100 pick replaces the 400 wide image; the wait fails after its 400 rounds
    // if the width never becomes 200.
    idleUntil(() -> shown(home).getIntrinsicWidth() == 200);
  }

  /**
   * checkActivities(true) makes Robolectric throw when a started intent resolves to no activity.
   * Only a PICK handler for images is registered, so the GET_CONTENT start fails and the button
   * must fall back to ACTION_PICK with the same request code.
   */
  @Test
  public void galleryFallsBackToPickWhenGetContentCannotStart() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
        new ComponentName("gallery", "gallery.Pick"));
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
        new ComponentName("gallery", "gallery.Pick"), pickFilter());
    // Started with nothing shared, so the gallery button is pressed from the empty screen.
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    home.findViewById(R.id.fabGallery).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    assertEquals(100, pick.requestCode);
  }

  private static android.content.IntentFilter pickFilter() throws Exception {
    android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_PICK);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("image/*");
    return filter;
  }

  /**
   * The capture intent has to resolve, so a camera activity with an IMAGE_CAPTURE filter is
   * registered, and the provider that serves the output URI is installed first.
   */
  @Test
  public void cameraWritesThroughProviderAndPhotoShows() throws Exception {
    Screens.installProvider();
    ComponentName camera = new ComponentName("camera", "camera.Capture");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addActivityIfNotPresent(camera);
    android.content.IntentFilter filter =
        new android.content.IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addIntentFilterForActivity(camera, filter);
    HomeActivity home = shareIn(image("shared.jpg", 400, 300));
    home.findViewById(R.id.fabCamera).performClick();
    // A cancelled capture keeps the image that shows: crop prepares it.
    shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    home.findViewById(R.id.btnCrop).performClick();
    // Reading with getNextStartedActivityForResult takes the crop start off the queue, so the read
    // after the next camera press returns the capture start.
    idleUntil(() -> shadowOf(home).getNextStartedActivityForResult() != null);
    // 400 wide shows crop prepared the shared image, untouched by the cancelled capture.
    assertEquals(400, prepared(home).getWidth());

    home.findViewById(R.id.fabCamera).performClick();
    ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
    // The capture start must carry request code 300 and a content URI under the app's provider as
    // its output, with both read and write grants so the camera app can write there.
    assertEquals(300, capture.requestCode);
    Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("content://com.syrirel.detection/camera/photo.jpg", output.toString());
    int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    assertEquals(grants, capture.intent.getFlags() & grants);

    // The camera app writes the photo through the content URI it was handed.
    try (FileOutputStream out = (FileOutputStream) home.getContentResolver()
        .openOutputStream(output)) {
      // 320 by 240 keeps the photo apart from the 400 wide shared image.
      out.write(Files.readAllBytes(image("photo.jpg", 320, 240).toPath()));
    }
    // The result carries no data, so the home screen must read the photo back from the output URI
    // it handed out.
    shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);
    idleUntil(() -> shown(home) != null && shown(home).getIntrinsicWidth() == 320);
  }

  @Test
  public void rotateAndFlipTurnTheScreenAndThePreparedFile() throws Exception {
    HomeActivity home = shareIn(image("turn.jpg", 400, 300));
    // The turn is applied to the prepared file, not only to the view: 400 by 300 comes out 300 by
    // 400.
    home.findViewById(R.id.btnRotate).performClick();
    home.findViewById(R.id.btnCrop).performClick();
    idleUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
    Bitmap turned = prepared(home);
    // Clockwise, turned pixel (150, 20) traces back to original (20, 149): in the red half and
    // below the 30 row stripe.
    assertEquals(300, turned.getWidth());
    assertEquals(400, turned.getHeight());
    // A quarter turn clockwise puts the red left half on top.
    assertTrue(red(turned.getPixel(150, 20)));

    // A fresh screen, so no turn carries over into the flip.
    HomeActivity flipped = shareIn(image("flip.jpg", 400, 300));
    ImageView view = flipped.findViewById(R.id.image);
    flipped.findViewById(R.id.btnFlipHorizontal).performClick();
    // The horizontal flip shows on screen as a 180 degree turn about the Y axis, reached once the
    // animation has run.
    idleUntil(() -> view.getRotationY() == 180f);
    flipped.findViewById(R.id.btnCrop).performClick();
    idleUntil(() -> shadowOf(flipped).peekNextStartedActivityForResult() != null);
    Bitmap mirrored = prepared(flipped);
    assertEquals(400, mirrored.getWidth());
    // Mirrored, x 380 comes from original x 19 (red) and x 20 from original x 379 (blue).
    assertTrue(red(mirrored.getPixel(380, 150)));
    assertFalse(red(mirrored.getPixel(20, 150)));
  }

  @Test
  public void flipAtAQuarterTurnSwapsAxes() throws Exception {
    // After a quarter turn the screen's horizontal is the image's vertical, so a horizontal flip
    // must turn the view about X and leave Y at 0.
    HomeActivity home = shareIn(image("swap.jpg", 400, 300));
    ImageView view = home.findViewById(R.id.image);
    home.findViewById(R.id.btnRotate).performClick();
    home.findViewById(R.id.btnFlipHorizontal).performClick();
    idleUntil(() -> view.getRotationX() == 180f);
    assertEquals(0f, view.getRotationY(), 0f);
    home.findViewById(R.id.btnCrop).performClick();
    idleUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
    // The file is mirrored top to bottom, then turned: the green top stripe ends on the left.
    Bitmap bitmap = prepared(home);
    // On 400 by 300, the stripe rows 0 to 29 become rows 270 to 299 when mirrored, and the turn
    // maps row y to column 299 minus y, so columns 0 to 29 are green; column 290 comes from
    // mirrored row 9, which is not.
    assertTrue(Screens.green(bitmap.getPixel(10, 200)));
    assertFalse(Screens.green(bitmap.getPixel(290, 200)));
  }

  /**
   * Sends a down, one move and an up at 0, 10 and 20 ms, so the view sees a single jump from start
   * to end with no points between.
   */
  private static void drag(View view, float fromX, float fromY, float toX, float toY) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, toY, 0));
  }

  /**
   * Crop must start CropActivity with request code 200; building the crop screen from that very
   * intent runs it as it would be started.
   */
  @Test
  public void cropSavesTheFramedPartAndHomeShowsIt() throws Exception {
    HomeActivity home = shareIn(image("crop.jpg", 400, 300));
    home.findViewById(R.id.btnCrop).performClick();
    idleUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult start = shadowOf(home).getNextStartedActivityForResult();
    assertEquals(CropActivity.class.getName(), start.intent.getComponent().getClassName());
    assertEquals(200, start.requestCode);

    CropActivity crop = Robolectric.buildActivity(CropActivity.class, start.intent).setup().get();
    CropImageView cropView = crop.findViewById(R.id.cropImageView);
    // The crop view needs both its image and a laid out size before the image's place on screen
    // can be computed.
    idleUntil(() -> cropView.getDrawable() != null && cropView.getWidth() > 0);
    // The image's bounds in view coordinates: intrinsic size mapped through the image matrix, then
    // shifted by padding, since an ImageView's matrix maps into the padded content area.
    RectF shownImage = new RectF(0, 0, cropView.getDrawable().getIntrinsicWidth(),
        cropView.getDrawable().getIntrinsicHeight());
    cropView.getImageMatrix().mapRect(shownImage);
    shownImage.offset(cropView.getPaddingLeft(), cropView.getPaddingTop());
    // Pull the bottom-right corner to the middle, keeping the top-left (red) quarter.
    drag(cropView, shownImage.right - 2, shownImage.bottom - 2,
        shownImage.centerX(), shownImage.centerY());
    // OK saves the framed part over cache/image.jpg and finishes with RESULT_OK.
    crop.findViewById(R.id.btnOk).performClick();
    idleUntil(crop::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
    Bitmap saved = prepared(crop);
    // The top-left quarter of 400 by 300 is 200 by 150; 4 pixels of slack cover where the touch
    // lands, and pixel (100, 75) is below the stripe and in the red half.
    assertEquals(200, saved.getWidth(), 4);
    assertEquals(150, saved.getHeight(), 4);
    assertTrue(red(saved.getPixel(100, 75)));

    // On the OK, the home screen must show the saved crop at its saved width.
    shadowOf(home).receiveResult(start.intent, Activity.RESULT_OK, null);
    assertEquals(saved.getWidth(), shown(home).getIntrinsicWidth());
  }

  @Test
  public void cropCancelChangesNothingAndUnreadableFileIsReported() throws Exception {
    HomeActivity home = shareIn(image("cancel.jpg", 400, 300));
    home.findViewById(R.id.btnRotate).performClick();
    home.findViewById(R.id.btnCrop).performClick();
    idleUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult start = shadowOf(home).getNextStartedActivityForResult();
    File prepared = new File(home.getCacheDir(), "image.jpg");
    long size = prepared.length();
    // Built with no intent, the crop screen still loads the prepared cache file.
    CropActivity crop = Robolectric.buildActivity(CropActivity.class).setup().get();
    idleUntil(() -> ((ImageView) crop.findViewById(R.id.cropImageView)).getDrawable() != null);
    crop.findViewById(R.id.btnCancel).performClick();
    assertTrue(crop.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    // Cancel must leave the prepared file at the same length.
    assertEquals(size, prepared.length());
    // Home keeps the turned file, and the next crop does not turn it again.
    shadowOf(home).receiveResult(start.intent, Activity.RESULT_CANCELED, null);
    home.findViewById(R.id.btnCrop).performClick();
    idleUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
    // 300 wide is still a single quarter turn of 400 by 300; turning again would make it 400 wide.
    assertEquals(300, prepared(home).getWidth());

    // Three bytes that no decoder reads as an image.
    Files.write(prepared.toPath(), new byte[] {1, 2, 3});
    ActivityController<CropActivity> broken = Robolectric.buildActivity(CropActivity.class).setup();
    idleUntil(() -> ShadowToast.getLatestToast() != null);
    // The crop screen must report the failure as a toast and show no image.
    assertEquals(crop.getString(R.string.crop_fail), ShadowToast.getTextOfLatestToast());
    assertNull(((ImageView) broken.get().findViewById(R.id.cropImageView)).getDrawable());
  }

  @Test
  public void helpPromptOnEmptyStartOpensTheMenu() {
    // Started with nothing shared, the home screen shows a TapTargetView prompt in its decor view.
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    View decor = home.getWindow().getDecorView();
    idleUntil(() -> Screens.find(decor, TapTargetView.class) != null);
    TapTargetView prompt = Screens.find(decor, TapTargetView.class);
    // One more looper slice lets the prompt settle before it is touched.
    idleUntil(() -> true);
    View fake = home.findViewById(R.id.fabFake);
    int[] at = new int[2];
    fake.getLocationInWindow(at);
    // The tap aims at the centre of fabFake in window coordinates and goes to the prompt, which
    // covers the window and takes the touches.
    float x = at[0] + fake.getWidth() / 2f;
    float y = at[1] + fake.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    prompt.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    prompt.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    FloatingActionMenu menu = home.findViewById(R.id.fabAction);
    // Tapping the prompt's target must open the floating action menu.
    idleUntil(menu::isOpened);
    assertNotNull(prompt);
  }
}
