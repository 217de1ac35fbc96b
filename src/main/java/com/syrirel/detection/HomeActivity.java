/*
 * Home screen where the user picks an image from a share intent, the gallery or the camera,
 * previews rotate, flip and crop edits, and sends the image off to be searched. Rotations and
 * flips are only shown through view animations while their angles add up in the angle fields.
 * prepareImageFile bakes those angles into a new bitmap file before a crop or an upload.
 * screenState goes from 1 (no image) to 2 (image ready), and showFindButton moves it to 3 when the
 * window gains focus. imageModified and lastUploadUrl let a repeat search reopen the last result
 * instead of uploading again. initBilling sets adsRemoved before loadAds runs, and the billing
 * callbacks update it along with the stored preference.
 */
package com.syrirel.detection;

import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidsx.rateme.OnRatingListener;
import com.androidsx.rateme.RateMeDialog;
import com.androidsx.rateme.RateMeDialogTimer;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.commonsware.cwac.provider.StreamProvider;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.syrirel.detection.upload.StorageUploader;
import com.syrirel.detection.upload.UploadListener;
import com.syrirel.detection.utils.AnalyticsLogger;
import com.syrirel.detection.utils.BitmapUtils;

import java.io.File;

/**
 * Receives button clicks, upload callbacks and billing callbacks itself, so several screen flows
 * meet in this one object's fields.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener,
    UploadListener, BillingProcessor.IBillingHandler {
  private SharedPreferences preferences;
  private BillingProcessor billingProcessor;
  /**
   * Set to true only in onBillingInitialized when one-time purchases are supported. Together with
   * adsRemoved it decides whether the remove-ads menu item is shown.
   */
  private boolean billingAvailable = false;
  /**
   * Read from the PREF_SKU_PURCHASED preference at startup, then updated by the billing callbacks.
   * While it is true, loadAds returns without requesting an ad.
   */
  private boolean adsRemoved = false;
  /**
   * Set by every action that may change the image (rotate, flip, crop, camera, gallery, settings)
   * and cleared only by openSearchResult. While it is false and lastUploadUrl is set, findImage
   * skips the upload.
   */
  private boolean imageModified = false;
  private AnalyticsLogger analyticsTracker;
  private StorageUploader imageUploader;
  /**
   * Link returned by the last successful upload. It is kept across recreation so an unchanged
   * image can be searched again without uploading.
   */
  private String lastUploadUrl;

  /**
   * 1 means no image, 2 means image ready, 3 means the find button is already showing. Only
   * showFindButton moves 2 to 3.
   */
  private int screenState;
  /**
   * Adds 90 per rotate tap and is only reduced modulo 360 where it is used, so five taps give 450,
   * which is read as 90.
   */
  private float rotationAngle;
  /**
   * Adds 180 per flip, so after modulo 360 it is 0 or 180. Two flips give 360, which becomes 0, so
   * they cancel out.
   */
  private float flipHorizontalAngle;
  private float flipVerticalAngle;
  /**
   * The image that is shown, cropped and uploaded. After CropPrepareTask it points at the prepared
   * file rather than at the source the user picked.
   */
  private Uri imageUri;
  /** Where the camera writes; imageUri takes it only once a capture succeeds. */
  private Uri cameraUri;
  private ProgressBar progressBar;
  private ImageView imageView;
  private FirebaseUser currentUser;
    private FloatingActionMenu mainMenu;
  private FloatingActionMenu toolsMenu;
  private FloatingActionButton findButton;
    /**
     * Kept invisible and used only as the anchor the help prompt points at.
     */
    private FloatingActionButton fakeButton;
  private AdView adView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home);
    FirebaseAnalytics.getInstance(this);
    analyticsTracker = new AnalyticsLogger(this);

    Toolbar toolbar = findViewById(R.id.toolbar);
    this.setSupportActionBar(toolbar);

    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    FloatingActionButton actionCamera = findViewById(R.id.fabCamera);
    actionCamera.setOnClickListener(this);

    FloatingActionButton actionGallery = findViewById(R.id.fabGallery);
    actionGallery.setOnClickListener(this);

      mainMenu = findViewById(R.id.fabAction);
      findButton = findViewById(R.id.fabFind);
      findButton.setOnClickListener(this);
      // Progress runs from 0 to 100, matching the bound checked in onProgress. The button stays
      // hidden until showFindButton runs.
      findButton.setIndeterminate(false);
      findButton.setShowProgressBackground(true);
      findButton.setMax(100);
      findButton.setVisibility(View.GONE);
      fakeButton = findViewById(R.id.fabFake);
      fakeButton.setVisibility(View.INVISIBLE);


    toolsMenu = findViewById(R.id.image_tools);
    FloatingActionButton toolCrop = findViewById(R.id.btnCrop);
    toolCrop.setOnClickListener(this);

    FloatingActionButton toolRotate = findViewById(R.id.btnRotate);
    toolRotate.setOnClickListener(this);

    FloatingActionButton toolFlipHorizontal = findViewById(R.id.btnFlipHorizontal);
    toolFlipHorizontal.setOnClickListener(this);

    FloatingActionButton toolFlipVertical = findViewById(R.id.btnFlipVertical);
    toolFlipVertical.setOnClickListener(this);

    progressBar = findViewById(R.id.progress);
    imageView = findViewById(R.id.image);

    // On recreation only the state is set here. The image itself is decoded by loadImage in
    // onRestoreInstanceState, which the platform calls after onStart.
    if (null != savedInstanceState) {
      imageUri = savedInstanceState.getParcelable(Intent.EXTRA_STREAM);
      if (null != imageUri) {
        screenState = 2; // image ready
      }
    } else {
      Intent intent = getIntent();
      // A URI here comes from another app sharing an image into this screen.
      imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (null != imageUri) {
        analyticsTracker.logEvent(AnalyticsLogger.EventCategories.appFeature, "IMAGE_SHARED");
        screenState = 2; // image ready
        loadImage();
      } else {
        screenState = 1; // image missing
        showHelpPrompt();
      }
    }

    // initBilling must run before loadAds so the stored purchase flag has been read and ads are
    // skipped for a buyer.
    signInAnonymously();
    initBilling();
    loadAds();
  }

  private void showHelpPrompt() {
    String title = getString(R.string.help_title);
      String content = getString(R.string.help_gallery) + "\n" +
          getString(R.string.help_camera) + "\n" + getString(R.string.help_share);
    // Shows the prompt only when nothing is drawn yet. Tapping the target opens the main menu so
    // the user can choose gallery or camera.
    if (null == imageView.getDrawable()) {
      TapTarget target = TapTarget.forView(fakeButton, title, content);
      target.cancelable(true);
      target.transparentTarget(true);
      target.drawShadow(false);
        TapTargetView.showFor(this, target, new TapTargetView.Listener() {
          @Override
          public void onTargetClick(TapTargetView view) {
            super.onTargetClick(view);
              mainMenu.toggle(true);
          }
        });
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      // Focus comes back after each activity returns. onActivityResult has already set screenState
      // to 2 by then, so a new image makes the button pulse again.
      showFindButton();
    }
  }

  private void showFindButton() {
    findButton.clearAnimation();
    // States 1 and 3 do nothing, so the button appears and pulses once for each image that becomes
    // ready.
    switch (screenState) {
      case 1:
        break;
      case 2:
        findButton.setVisibility(View.VISIBLE);
        toolsMenu.setVisibility(View.VISIBLE);
        animateView(findButton);
        screenState = 3; // button visible
        break;
      case 3:
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_home, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem removeAds = menu.findItem(R.id.action_remove_ads);
    // A stored purchase skips billing setup, so billingAvailable stays false and the item stays
    // hidden.
    removeAds.setVisible(billingAvailable && !adsRemoved);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_settings:
        openSettings();
        analyticsTracker.logEvent(AnalyticsLogger.EventCategories.appFeature, "APP_SETTINGS");
        break;
      case R.id.action_share_app:
        shareApp();
        analyticsTracker.logEvent(AnalyticsLogger.EventCategories.appFeature, "APP_SHARE");
        break;
      case R.id.action_remove_ads:
        removeAds();
        break;
      case R.id.action_rate_app:
        showRateDialog();
        analyticsTracker.logEvent(AnalyticsLogger.EventCategories.appFeature, "APP_RATE");
        break;
    }
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Pass on the activity result to the helper for handling
    if (billingProcessor != null && !billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }

    switch (resultCode) {
      case RESULT_OK:
        switch (requestCode) {
          case 100: // pick image from gallery
            // imageUri is replaced before the checks below, and the old rotation and flips are
            // cleared so they are not applied to the newly picked picture.
            imageUri = data.getData();
            if (null == imageUri) {
              return;
            }
            resetRotation();
            if (!isUriReadable(imageUri)) {
              return;
            }
            loadImage();
            break;
          case 200: // crop image
            if (null == imageUri) {
              return;
            }
            // reset rotation
            resetRotation();

            // load image from new uri
            imageView.setImageResource(android.R.color.transparent);
            imageView.setImageURI(imageUri);
            imageView.invalidate();
            break;
          // cameraUri was set by launchCamera before the camera started, so the result intent is
          // not read.
          case 300: // capture image
            imageUri = cameraUri;
            // reset rotation
            resetRotation();

            loadImage();
            break;
          default:
            return;
        }
        // update state: image ready
        screenState = 2;
        break;
      case RESULT_CANCELED:
        // A cancelled crop leaves imageUri at the file CropPrepareTask wrote, with rotation and
        // flips baked in, so they are reset here too.
        if (requestCode == 200) {
          resetRotation();
          loadImage();
        }
        break;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.fabCamera:
        launchCamera();
          mainMenu.toggle(true);
          analyticsTracker.logEvent(AnalyticsLogger.EventCategories.appFeature, "CAMERA_CAPTURED");
        break;
        case R.id.fabGallery:
          openGallery();
          mainMenu.toggle(true);
          analyticsTracker.logEvent(AnalyticsLogger.EventCategories.appFeature, "IMAGE_PICKED");
          break;
      case R.id.btnCrop:
        cropImage();
          toolsMenu.toggle(true);
        analyticsTracker.logEvent(AnalyticsLogger.EventCategories.appFeature, "CROP");
        break;
      case R.id.fabFind:
        // A search needs both an image and a network connection. Otherwise only a snackbar
        // explains why nothing happens.
        if (imageUri != null) {
          if (isNetworkAvailable()) {
            findImage();
          } else {
            Snackbar snackbar = Snackbar
                .make(findButton, getResources().getString(R.string.no_internet),
                    Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();
          }
        } else {
          Snackbar snackbar = Snackbar
              .make(findButton, getResources().getString(R.string.no_image), Snackbar.LENGTH_LONG);
          snackbar.setAction("Action", null);
          snackbar.show();
        }
        break;
      case R.id.btnRotate:
        rotateImage();
        analyticsTracker.logEvent(AnalyticsLogger.EventCategories.appFeature, "ROTATE");
        break;
      case R.id.btnFlipHorizontal:
        flipHorizontal(true);
        analyticsTracker.logEvent(AnalyticsLogger.EventCategories.appFeature, "FLIP_HORIZONTAL");
        break;
      case R.id.btnFlipVertical:
        flipVertical(true);
        analyticsTracker.logEvent(AnalyticsLogger.EventCategories.appFeature, "FLIP_VERTICAL");
        break;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    RateMeDialogTimer.onStart(this);
    if (RateMeDialogTimer.shouldShowRateDialog(this, 7, 7)) {
      showRateDialog();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The angles and screenState are not saved. After recreation the angles start at 0, and
    // onCreate derives screenState 2 from the restored URI.
    savedInstanceState.putParcelable(Intent.EXTRA_STREAM, imageUri);
    savedInstanceState.putString("lastUploadUrl", lastUploadUrl);
    savedInstanceState.putBoolean("isImageModified", imageModified);
    savedInstanceState.putParcelable("cameraUri", cameraUri);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    imageModified = savedInstanceState.getBoolean("isImageModified");
    lastUploadUrl = savedInstanceState.getString("lastUploadUrl");
    imageUri = savedInstanceState.getParcelable(Intent.EXTRA_STREAM);
    cameraUri = savedInstanceState.getParcelable("cameraUri");
    // Decodes the restored URI again, because the bitmap in the view is not part of the saved
    // state.
    loadImage();
  }

  @Override
  protected void onResume() {
    if (null != adView) {
      adView.resume();
    }
      // Clears any upload progress left on the button when the user comes back from the results
      // screen.
      findButton.hideProgress();
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    if (adView != null) {
      adView.destroy();
    }
    if (null != billingProcessor) {
      // Releases the billing connection made in initBilling.
      billingProcessor.release();
    }
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    if (null != adView) {
      adView.pause();
    }
    super.onPause();
  }

  private void resetRotation() {
    // Reducing first keeps each angle under 360. For example, a horizontal angle of 540 becomes
    // 180 and is then animated from 180 to 360, which looks the same as 0.
    rotationAngle %= 360;
    flipHorizontalAngle %= 360;
    flipVerticalAngle %= 360;

    if (rotationAngle != 0) {
      // Starting a new fill-after animation replaces the earlier rotate animation. The view's
      // rotation property is not set anywhere in this class, so this runs from 0 to 0 and leaves
      // the image unrotated.
      Animation rotate = new RotateAnimation(imageView.getRotation(), -imageView.getRotation(),
          Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      rotate.setFillAfter(true);
      rotate.setDuration(0);
      rotate.setRepeatCount(0);
      imageView.startAnimation(rotate);
    }

    if (flipHorizontalAngle != 0 && flipVerticalAngle != 0) {
      // rotationY and rotationX are real view properties that stay at their final value. Adding
      // 180 to a 180 angle ends at 360, which shows the image unflipped again.
      ObjectAnimator horizontal = ObjectAnimator
          .ofFloat(imageView, "rotationY", flipHorizontalAngle, flipHorizontalAngle + 180.0f);
      horizontal.setDuration(500);
      horizontal.setRepeatCount(0);
      horizontal.setRepeatMode(ObjectAnimator.REVERSE);
      horizontal.start();

      ObjectAnimator vertical = ObjectAnimator
          .ofFloat(imageView, "rotationX", flipVerticalAngle, flipVerticalAngle + 180.0f);
      // A zero duration makes the vertical reset jump at once instead of animating.
      vertical.setDuration(0);
      vertical.setRepeatCount(0);
      vertical.setRepeatMode(ObjectAnimator.REVERSE);
      vertical.start();
    } else if (flipHorizontalAngle != 0) {
      ObjectAnimator horizontal = ObjectAnimator
          .ofFloat(imageView, "rotationY", flipHorizontalAngle, flipHorizontalAngle + 180.0f);
      horizontal.setDuration(500);
      horizontal.setRepeatCount(0);
      horizontal.setRepeatMode(ObjectAnimator.REVERSE);
      horizontal.start();
    } else if (flipVerticalAngle != 0) {
      ObjectAnimator vertical = ObjectAnimator
          .ofFloat(imageView, "rotationX", flipVerticalAngle, flipVerticalAngle + 180.0f);
      vertical.setDuration(0);
      vertical.setRepeatCount(0);
      vertical.setRepeatMode(ObjectAnimator.REVERSE);
      vertical.start();
    }

    // Zeroing the angles means a later prepareImageFile applies no transform to the new image.
    rotationAngle = 0;
    flipHorizontalAngle = 0;
    flipVerticalAngle = 0;
  }

  private void rotateImage() {
    // The image is marked modified even when there is no image and nothing rotates.
    imageModified = true;
    if (imageUri == null) {
      return;
    }
    // The rotation is shown as a fill-after animation from the current angle. For example, the
    // fourth tap animates from 270 to 360.
    Animation rotate = new RotateAnimation(rotationAngle, rotationAngle + 90,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    rotate.setFillAfter(true);
    rotate.setDuration(500);
    rotate.setRepeatCount(0);
    imageView.startAnimation(rotate);
    rotationAngle += 90;
  }

  private void flipHorizontal(boolean swap) {
    imageModified = true;
    if (imageUri == null) {
      return;
    }
    rotationAngle %= 360;
    // When the image is turned 90 or 270 degrees, the screen's horizontal axis lies along the
    // image's vertical axis, so the flip is recorded as a vertical one. Passing false stops the
    // two methods from handing the call back and forth.
    if (swap && (rotationAngle == 90 || rotationAngle == 270)) {
      flipVertical(false);
      return;
    }
    ObjectAnimator flip = ObjectAnimator
        .ofFloat(imageView, "rotationY", flipHorizontalAngle, flipHorizontalAngle + 180.0f);
    flip.setDuration(500);
    flip.setRepeatCount(0);
    flip.setRepeatMode(ObjectAnimator.REVERSE);
    flip.start();
    flipHorizontalAngle += 180;
  }

  private void flipVertical(boolean swap) {
    imageModified = true;
    if (imageUri == null) {
      return;
    }
    rotationAngle %= 360;
    // Mirrors flipHorizontal. At 90 or 270 degrees a vertical flip on screen is stored as a
    // horizontal flip of the source.
    if (swap && (rotationAngle == 90 || rotationAngle == 270)) {
      flipHorizontal(false);
      return;
    }
    ObjectAnimator flip = ObjectAnimator
        .ofFloat(imageView, "rotationX", flipVerticalAngle, flipVerticalAngle + 180.0f);
    flip.setDuration(500);
    flip.setRepeatCount(0);
    flip.setRepeatMode(ObjectAnimator.REVERSE);
    flip.start();
    flipVerticalAngle += 180;
  }

  private boolean isUriReadable(Uri uri) {
    // Opening the URI for reading and closing it at once checks access. Any exception, such as a
    // missing file or a denied permission, returns false and is logged.
    boolean result = false;
    try {
      ContentResolver contentResolver = getContentResolver();
      ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
      if (parcelFileDescriptor != null) {
        parcelFileDescriptor.close();
      }
      result = true;
    } catch (Exception e) {
      analyticsTracker.logError(AnalyticsLogger.EventActions.imageNotReadable);
    }
    return result;
  }

  private void loadImage() {
    if (imageUri == null) {
      return;
    }
    // Decoding runs on a background thread, and the bitmap is set on the main thread in
    // onPostExecute.
    BitmapLoadTask task = new BitmapLoadTask();
    task.execute(imageUri);
  }

  private void launchCamera() {
    // mark it!
    imageModified = true;

    // prepare the image file
    File photoDir = new File(getExternalCacheDir(), "camera");
    boolean accessible = true;
    if (!photoDir.exists()) {
      accessible = photoDir.mkdirs();
    }

    // save picture to this file
    File photoFile = new File(photoDir, "photo.jpg");
    // From Lollipop on, the camera app gets a content URI from StreamProvider under this
    // authority. Older versions get a plain file URI.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      cameraUri = StreamProvider.getUriForFile("com.syrirel.detection", photoFile);
    } else {
      cameraUri = Uri.fromFile(photoFile);
    }

    if (accessible) {
      Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
      // These grants let the camera app write into the content URI that this app owns.
      captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

      // If the folder could not be made or no camera app exists, nothing starts and no message is
      // shown.
      if (captureIntent.resolveActivity(getPackageManager()) != null) {
        startActivityForResult(captureIntent, 300);
      }
    }
  }

  private void cropImage() {
    // mark it!
    imageModified = true;
    if (imageUri == null) {
      return;
    }
    // The task bakes the pending rotation and flips into a file before CropActivity opens, so the
    // crop sees what the user sees.
    CropPrepareTask task = new CropPrepareTask();
    task.execute(imageUri);
  }

  private void findImage() {
    // An unchanged image that was already uploaded reopens its earlier result instead of uploading
    // again.
    if (!imageModified && lastUploadUrl != null) {
      openSearchResult(lastUploadUrl);
      return;
    }
    // A new uploader is made for each upload from the current preferences. onError may have
    // changed them after a failed attempt.
    imageUploader = StorageUploader.create(this, preferences);
    Log.e("IMAGESEARCH", "Storage: " + imageUploader.storageName);
    UploadTask task = new UploadTask();
    task.execute(imageUri);
  }

  private void signInAnonymously() {
    // An existing session is reused. Otherwise an anonymous sign-in starts, and its listener is
    // tied to this activity's lifecycle.
    currentUser = FirebaseAuth.getInstance().getCurrentUser();
    if (null == currentUser) {
      FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
        @Override
        public void onComplete(Task<AuthResult> task) {
          if (task.isSuccessful()) {
            currentUser = FirebaseAuth.getInstance().getCurrentUser();
          } else {
            Log.e("IMAGESEARCH", "Failed to sign in anonymously!");
          }
        }
      });
    }
  }

  private void animateView(View v) {
    // With no pivot given, the scale grows from the top-left corner. Five reversed repeats make
    // six runs of 500 ms (grow, shrink three times), so after 3 seconds the view ends at its
    // normal size.
    ScaleAnimation pulse = new ScaleAnimation(1, 1.2f, 1, 1.2f);
    pulse.setDuration(500);
    pulse.setRepeatCount(5);
    pulse.setRepeatMode(Animation.REVERSE);
    v.startAnimation(pulse);
  }

  private void showRateDialog() {
    final RateMeDialog.Builder builder = new RateMeDialog.Builder(getPackageName(), getString(R.string.app_name));
    builder.showAppIcon(R.mipmap.ic_launcher);
    builder.enableFeedbackByEmail(getString(R.string.rate_feedback_email));
    // The listener type also needs Parcelable methods, so describeContents and writeToParcel are
    // given empty bodies.
    builder.setOnRatingListener(new OnRatingListener() {
      @Override
      public void onRating(OnRatingListener.RatingAction action, float rating) {
        // The cast drops the fraction, so a rating of 4.5 is logged as "4".
        String ratingStr = String.valueOf((int) rating);
        analyticsTracker.logEvent(AnalyticsLogger.EventCategories.userRating, ratingStr);
      }

      @Override
      public int describeContents() {
        return 0;
      }

      @Override
      public void writeToParcel(Parcel parcel, int i) {

      }
    });
    builder.build().show(getFragmentManager(), "plain-dialog");
  }

  @Override
  public void onSuccess(final String link) {
    // Only the button update is sent to the main thread. The link is stored and opened on the
    // thread that calls this method.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        findButton.hideProgress();
      }
    });
    // Storing the link lets a repeat search of the unchanged image skip the upload.
    lastUploadUrl = link;
    openSearchResult(link);
  }

  @Override
  public void onProgress(final int progress) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // UploadTask leaves the button indeterminate. The first value of 100 or less switches it
        // to a determinate bar, and larger values are ignored.
        if (progress <= 100) {
          findButton.setIndeterminate(false);
          findButton.setProgress(progress, true);
        }
      }
    });
  }

  @Override
  public void onError(String error) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        findButton.hideProgress();
        Snackbar snackbar = Snackbar
            .make(findButton, getResources().getString(R.string.upload_error),
                Snackbar.LENGTH_LONG);
        snackbar.setAction("Action", null);
        snackbar.show();
      }
    });

    // switch to another upload processor for the next attempt
    int processor = StorageUploader.nextProcess(Integer.parseInt(preferences.getString("process_list", "0")));
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("process_list", String.valueOf(processor));
    editor.apply();
  }

  private boolean isNetworkAvailable() {
    ConnectivityManager manager = (ConnectivityManager) getSystemService(
        Context.CONNECTIVITY_SERVICE);
    // Returns false when there is no connectivity service or no active network. A network that is
    // still connecting counts as available.
    NetworkInfo activeNetworkInfo = null;
    if (manager != null) {
      activeNetworkInfo = manager.getActiveNetworkInfo();
    }
    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
  }

  private void openInBrowser(String link) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    startActivity(intent);
  }

  private void openResultsActivity(String link) {
    Intent intent;
    // multi_engines defaults to true, so with no saved preference the multi-engine screen opens.
    if (preferences.getBoolean("multi_engines", true)) {
      intent = new Intent(this, MultiBrowseActivity.class);
    } else {
      intent = new Intent(this, BrowseActivity.class);
    }
    intent.putExtra("url", link);
    startActivity(intent);
  }

  private void openSearchResult(String link) {
    if (null != link) {
      // Clearing the flag here makes the next find reopen this link until something marks the
      // image modified again.
      imageModified = false;
      boolean multiSearch = preferences.getBoolean("multi_engines", true);
      String browserMode = preferences.getString("browser_list", "0");
      if (multiSearch) {
        openResultsActivity(link);
        analyticsTracker.logEvent(AnalyticsLogger.EventCategories.searchMode, "Multiple");
      } else {
        // The value "0" keeps the result inside the app. Any other browser_list value hands the
        // link to an external browser.
        if (browserMode.equals("0")) {
          openResultsActivity(link);
        } else {
          openInBrowser(link);
        }
        analyticsTracker.logEvent(AnalyticsLogger.EventCategories.searchMode, "Single");
      }
    }
  }

  private void openGallery() {
    imageModified = true;
    pickImageFromGallery();
  }

  private void openSettings() {
    // Marked modified so the first find after a visit to settings uploads again instead of reusing
    // lastUploadUrl.
    imageModified = true;
    Intent intent = new Intent(this, PreferencesActivity.class);
    startActivity(intent);
  }

  private void shareApp() {
    Intent share = new Intent();
    share.setAction(Intent.ACTION_SEND);
    share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_url));
    share.setType("text/plain");
    startActivity(Intent.createChooser(share, getResources().getString(R.string.share_app_title)));
  }

  private File prepareImageFile(Uri uri) {
    // Runs on AsyncTask threads, but it reads and reduces the same angle fields that the main
    // thread changes.
    rotationAngle %= 360;
    flipHorizontalAngle %= 360;
    flipVerticalAngle %= 360;

    Matrix matrix = new Matrix();

    // A quick tip for transformation:
    // These two transformations are identical: both mirror image and rotate 180 degrees
    //      (scale(-1,-1) rotate(0)) == (scale(1,1) rotate(180));
    if (flipHorizontalAngle != 0 && flipVerticalAngle != 0) {
      // postScale and then postRotate apply the mirror before the rotation. For example, a
      // horizontal flip with 90 degrees mirrors the image and then turns it a quarter.
      matrix.postScale(-1, -1);
    } else if (flipHorizontalAngle != 0) {
      matrix.postScale(-1, 1);
    } else if (flipVerticalAngle != 0) {
      matrix.postScale(1, -1);
    }

    if (rotationAngle != 0) {
      matrix.postRotate(rotationAngle);
    }

    try {
      Bitmap bitmap = BitmapUtils.decodeBitmap(getApplicationContext(), uri);
      if (bitmap != null) {
        Bitmap transformBitmap = Bitmap
            .createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        // Saving always uses the name image.jpg, so each preparation replaces the one before it.
        return BitmapUtils.saveBitmap(getApplicationContext(), "image.jpg", transformBitmap);
      }
    } catch (Exception e) {
      analyticsTracker.logError(AnalyticsLogger.EventActions.prepareImageFile);
    }

    // Returns null when decoding gives no bitmap or when any step throws. Callers treat null as a
    // failed preparation.
    return null;
  }

  private Uri prepareFileUri(Uri uri) {
    File file = prepareImageFile(uri);
    return null != file ? Uri.fromFile(file) : null;
  }

  private void pickImageFromGallery() {
    Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
    gallery.setType("image/*");
    try {
      // If no activity handles GET_CONTENT, the exception is logged and the ACTION_PICK fallback
      // is tried with the same request code.
      startActivityForResult(gallery, 100);
    } catch (Exception e) {
      analyticsTracker.logError(AnalyticsLogger.EventActions.fileChooserActivity);
      pickImageFallback();
    }
  }

  private void pickImageFallback() {
    Intent gallery = new Intent(Intent.ACTION_PICK);
    gallery.setType("image/*");
    try {
      startActivityForResult(gallery, 100);
    } catch (Exception e) {
      analyticsTracker.logError(AnalyticsLogger.EventActions.imagePickActivity);
    }
  }

  private void initBilling() {
    // A stored purchase returns before any BillingProcessor is made, so onBillingInitialized never
    // runs and billingProcessor stays null.
    adsRemoved = preferences.getBoolean("PREF_SKU_PURCHASED", false);
    if (adsRemoved) {
      return;
    }

    if (!BillingProcessor.isIabServiceAvailable(this)) {
      adsRemoved = false;
      return;
    }

    // The processor calls back into this activity through onBillingInitialized,
    // onProductPurchased, onPurchaseHistoryRestored and onBillingError.
    billingProcessor = new BillingProcessor(this, "YOUR_BASE64_LICENSE_KEY", this);
  }

  private void loadAds() {
    if (adsRemoved) {
      return;
    }

    MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

    // The ad view becomes visible only after an ad loads. Any later call returns early once
    // adsRemoved is true.
    adView = findViewById(R.id.adView);

    final AdRequest adRequest = new AdRequest.Builder().build();
    if (adView != null) {
      adView.loadAd(adRequest);
      adView.setAdListener(new AdListener() {
        @Override
        public void onAdLoaded() {
          super.onAdLoaded();
          adView.setVisibility(View.VISIBLE);
        }
      });
    }
  }

  private void saveAdsPurchased() {
    SharedPreferences.Editor editor = preferences.edit();
    // Writes the current flag, false as well as true, so a restore that finds no purchase clears
    // the stored value.
    editor.putBoolean("PREF_SKU_PURCHASED", adsRemoved);
    editor.apply();
  }

  private void removeAds() {
    if (!BillingProcessor.isIabServiceAvailable(this)) {
      Snackbar.make(findButton, getString(R.string.google_play_issue), Snackbar.LENGTH_LONG).show();
      return;
    }
    // Reached only from the menu item, which is shown only when billingAvailable is true, and that
    // is set only after a BillingProcessor exists.
    billingProcessor.purchase(this, "remove_ads");
  }

  @Override
  public void onBillingInitialized() {
    try {
      if (billingProcessor != null && billingProcessor.isInitialized()) {
        if (billingProcessor.isOneTimePurchaseSupported()) {
          billingAvailable = true;
        }
      }
      if (billingProcessor != null) {
        // Checks for a recorded purchase of remove_ads. The result is kept in memory here and is
        // not written to the preference.
        adsRemoved = billingProcessor.getPurchaseTransactionDetails("remove_ads") != null;
      }
    } catch (Exception e) {
      analyticsTracker.logError(AnalyticsLogger.EventActions.billingInitialize);
    } finally {
      // Runs even if the checks above throw, so an ad is still requested unless the purchase was
      // found.
      loadAds();
    }
  }

  @Override
  public void onPurchaseHistoryRestored() {
    adsRemoved = false;

    // Recomputes the flag from the owned products and then stores it.
    for (String skus : billingProcessor.listOwnedProducts()) {
      if (skus.equals("remove_ads")) {
        adsRemoved = true;
      }
    }

    saveAdsPurchased();
  }

  @Override
  public void onProductPurchased(String productId, TransactionDetails details) {
    Snackbar.make(findButton, getString(R.string.purchase_success), Snackbar.LENGTH_LONG).show();
    // Every product purchase is treated as removing ads, whatever productId is.
    adsRemoved = true;
    saveAdsPurchased();
    loadAds();
    analyticsTracker.logSuccess(AnalyticsLogger.EventCategories.billingStatus);
  }

  @Override
  public void onBillingError(int errorCode, Throwable error) {
    String errorMessage;
    // Error code 2 gets its own message, and every other code gets the general purchase error.
    if (errorCode == 2) {
      errorMessage = getString(R.string.purchase_response);
    } else {
      errorMessage = getString(R.string.purchase_error);
    }
    Snackbar.make(findButton, errorMessage, Snackbar.LENGTH_LONG).show();
    analyticsTracker.logFailure(AnalyticsLogger.EventCategories.billingStatus);
    analyticsTracker
        .logEvent(AnalyticsLogger.EventCategories.billingError, Integer.toString(errorCode));
  }

  private class BitmapLoadTask extends AsyncTask<Uri, Void, Bitmap> {

    /**
     * Taken on the main thread in onPreExecute so the background decode does not call into the
     * activity.
     */
    Context appContext;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressBar.setVisibility(View.VISIBLE);
      appContext = getApplicationContext();
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
      Uri uri = params[0];
      if (uri == null) {
        return null;
      }
      return BitmapUtils.decodeBitmap(appContext, uri);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      progressBar.setVisibility(View.GONE);
      // A null bitmap, from a failed decode or a null URI, clears the view.
      imageView.setImageBitmap(bitmap);
      imageView.invalidate();
    }
  }

  private class CropPrepareTask extends AsyncTask<Uri, Void, Uri> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Uri doInBackground(Uri... params) {
      Uri oldImageUri = params[0];
      // Bakes the pending rotation and flips into a new file and returns its file URI, or null on
      // failure.
      return prepareFileUri(oldImageUri);
    }

    @Override
    protected void onPostExecute(Uri uri) {
      super.onPostExecute(uri);
      progressBar.setVisibility(View.GONE);
      Log.d("IMAGESEARCH", "old image uri: " + imageUri);
      // set value for imageUri
      if (uri != null) {
        // The prepared file replaces the current image. CropActivity is started with request code
        // 200, which onActivityResult uses to reload it or, on cancel, to reset the angles.
        imageUri = uri;
        Log.d("IMAGESEARCH", "new image uri: " + imageUri);
        Intent intent = new Intent(getApplicationContext(), CropActivity.class);
        startActivityForResult(intent, 200);
      }
    }
  }

  /**
   * Expects findImage to set imageUploader before execute. A failed preparation goes through
   * onError, so the uploader is rotated just as for a failed upload.
   */
  private class UploadTask extends AsyncTask<Uri, Void, File> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Stays indeterminate until the first onProgress value arrives.
      findButton.setIndeterminate(true);
      Snackbar snackbar = Snackbar.make(findButton, getResources().getString(R.string.prepare_image),
          Snackbar.LENGTH_SHORT);
      snackbar.setAction("Action", null);
      snackbar.show();
    }

    @Override
    protected File doInBackground(Uri... params) {
      Uri oldImageUri = params[0];
      // Uses the same preparation as cropping, so the upload contains the rotation and flips shown
      // on screen.
      return prepareImageFile(oldImageUri);
    }

    @Override
    protected void onPostExecute(File file) {
      super.onPostExecute(file);

      if (file != null) {
        // Progress, success and failure come back through onProgress, onSuccess and onError.
        imageUploader.uploadFile(file);
      } else {
        HomeActivity.this.onError("Image preparation failed!");
      }
    }
  }
}
