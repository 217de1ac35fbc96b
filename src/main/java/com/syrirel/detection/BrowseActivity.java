/*
 * Shows the page for a query in an in-app WebView and lets the user copy, save or share an image
 * they long-press, or copy, share or open the page URL elsewhere. A long-press stores the image
 * URL in imageUrl from the context-menu callback, and the context-item handler then reads it, so
 * the menu must be built before any image action runs. Saving goes through a storage-permission
 * check and the permission-result callback, then either the system download manager or, for data
 * URLs, decoding straight into Downloads. Sharing writes the image to an app-private folder and
 * hands it out through a content URI. Banner and interstitial ads are set up only when the
 * purchase flag read in onCreate is false.
 */
package com.syrirel.detection;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import com.commonsware.cwac.provider.StreamProvider;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.syrirel.detection.search.SearchEngine;
import com.syrirel.detection.utils.AnalyticsLogger;
import com.syrirel.detection.utils.DownloadHelper;
import com.syrirel.detection.utils.LollipopFixedWebView;

import java.io.File;
import java.io.FileOutputStream;

public class BrowseActivity
        extends AppCompatActivity
{
  /**
   * Set in onCreate from the system download service, and the save path passes it to
   * DownloadHelper.
   */
  public static DownloadManager downloadManager;
  /**
   * Held as an array because requestPermissions takes a list of permissions.
   */
  private static final String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

  private AdView adView;
  private AnalyticsLogger analytics;
  private InterstitialAd interstitialAd;
  /**
   * Set by onCreateContextMenu on a long-press on an image, and read by the copy, save and share
   * actions, so it holds the URL of the most recent image press.
   */
  private String imageUrl;
  private ProgressBar progressBar;

  /**
   * When true, setupAds does no ad work, which leaves adView and interstitialAd null; the back and
   * lifecycle methods check for that.
   */
  private boolean skuPurchased;


  private LollipopFixedWebView webView;

  private boolean hasStoragePermission()
  {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  private void setupAds()
  {
    if (!skuPurchased)
    {

      MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
      AdRequest adRequest = new AdRequest.Builder().build();

      adView = findViewById(R.id.adView);
      interstitialAd = new InterstitialAd(this);
      interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
      interstitialAd.loadAd(adRequest);


      // findViewById returns null when the layout has no view with this id, so the banner is
      // optional.
      if (adView != null)
      {
        adView.loadAd(adRequest);
        // show the banner once it has loaded
        adView.setAdListener(new AdListener()
        {
          @Override
          public void onAdLoaded()
          {
            super.onAdLoaded();
            adView.setVisibility(View.VISIBLE);
          }
        });
      }
    }
  }


  /**
   * When permission is missing this only asks for it; the save then resumes from
   * onRequestPermissionsResult through onPermissionGranted.
   */
  private void saveImage()
  {

    if (hasStoragePermission()) downloadWithDownloadManager();
    else requestStoragePermission();
  }

  /**
   * Builds a fixed cache name for sharing: "…/cat.png" gives "image.png", and a URL whose
   * extension MimeTypeMap cannot find gives "image.jpg".
   */
  private void downloadImage()
  {
    String ext = MimeTypeMap.getFileExtensionFromUrl(imageUrl);
    if (!ext.isEmpty()) loadImage(imageUrl, "image." + ext);
    else loadImage(imageUrl, "image.jpg");
  }

  private void downloadWithDownloadManager()
  {
    String ext = MimeTypeMap.getFileExtensionFromUrl(imageUrl);

    try
    {
      Uri uri = Uri.parse(imageUrl);
      String fileName = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "image";
      // Only the last path segment is checked. For example, "…/photo.png" is kept as is, while
      // "…/photo" becomes "photo.jpg" or gains the extension from the URL. A URL without a path,
      // such as a data URL, saves as "image.jpg".
      int dotPosition = fileName.lastIndexOf(".");

      // if a dot position wasn't found in the filename, then make sure we append ext
      boolean fileNameContainsExtension = dotPosition >= 0;
      if (!fileNameContainsExtension)
      {

        if (!ext.isEmpty()) fileName += "." + ext;
        else fileName += ".jpg";
      }

      // The download manager takes only http and https, so a data URL is decoded into Downloads
      // here.
      if (!imageUrl.startsWith("data:"))
        DownloadHelper.enqueueDownload(downloadManager, Uri.parse(imageUrl), fileName);
      else if (!saveDataUrlToFile(imageUrl, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)))
        Snackbar.make(webView, getString(R.string.save_error), Snackbar.LENGTH_SHORT).show();
    }
    catch (Exception e)
    {
      // Failures in Uri parsing, Base64 decoding or enqueueing all end in the same save-error
      // snackbar.
      e.printStackTrace();
      Snackbar.make(webView, getString(R.string.save_error), Snackbar.LENGTH_SHORT).show();
    }
  }

  private void shareImage()
  {
    downloadImage();
  }

  private void showPermissionDeniedSnackbar()
  {
    // The snackbar is indefinite, so it stays until the user acts; its OK action requests the
    // permission again, and a second refusal comes back through handlePermissionDenied.
    final Snackbar snackbar = Snackbar.make(webView, getString(R.string.permission_error), Snackbar.LENGTH_INDEFINITE);

    snackbar.setAction(getString(android.R.string.ok), new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        requestStoragePermission();
      }
    });

    snackbar.show();
  }

  private void shareFile(File file)
  {

    // Gives the private file a content URI through the provider registered under this authority,
    // and the read grant lets the receiving app open it.
    Uri uri = StreamProvider.getUriForFile("com.syrirel.detection", file);
    Intent share = new Intent();
    share.setAction(Intent.ACTION_SEND);
    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    share.putExtra(Intent.EXTRA_STREAM, uri);

    share.setType("image/*");

    startActivity(share);
  }

  /** Returns false when the payload is no image or the file cannot be written. */
  private boolean saveDataUrlToFile(String imgUrl, File file)
  {
    // Keeps everything after the first comma, so "data:image/png;base64,AAAA" becomes "AAAA"; with
    // no comma indexOf gives -1, and substring(0) keeps the whole string.
    imgUrl = imgUrl.substring(imgUrl.indexOf(",") + 1);


    // Invalid Base64 throws IllegalArgumentException, which this method does not catch.
    byte[] imageBytes = Base64.decode(imgUrl, Base64.DEFAULT);
    // A payload the decoder cannot read gives null, hence the false return; any readable image is
    // re-encoded as JPEG at quality 100, whatever its source format.
    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    if (bitmap == null) return false;

    try
    {
      FileOutputStream out = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
      out.flush();
      out.close();
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  private void loadImage(String url, String fileName)
  {
    // Both branches write into this one folder under fixed names, so each share overwrites the
    // previous file of the same name.
    File imageCacheDir = new File(getFilesDir(), "ion");

    progressBar.setVisibility(View.VISIBLE);

    // data URLs are decoded locally instead of being downloaded
    if (url.startsWith("data:"))
    {
      File file = new File(imageCacheDir, "image.jpg");
      // The folder is created before the file is written into it.
      imageCacheDir.mkdirs();
      progressBar.setVisibility(View.GONE);
      if (saveDataUrlToFile(url, file)) shareFile(file);
      else Snackbar.make(webView, getString(R.string.share_error), Snackbar.LENGTH_SHORT).show();
      return;
    }
    File downloadedFile = new File(imageCacheDir, fileName);

    // Ion downloads in the background, drives the progress bar and writes to downloadedFile. The
    // callback then hides the bar and either shares the file or shows the error.
    Ion.with(this).load(url).progressBar(progressBar).write(downloadedFile).setCallback(new FutureCallback<File>()
    {
      @Override
      public void onCompleted(Exception e, File result)
      {

        progressBar.setVisibility(View.GONE);
        // A null result means the download failed, and e holds the cause.
        if (result != null) shareFile(result);
        else
        {
          e.printStackTrace();
          Snackbar.make(webView, getString(R.string.share_error), Snackbar.LENGTH_SHORT).show();
        }
      }
    });
  }

  /**
   * Does nothing when the text is null, as with a page that has no URL yet, or when the clipboard
   * service is unavailable; otherwise a snackbar confirms the copy.
   */
  private void copyToClipboard(String label, String copyText, String toastMessage)
  {

    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    if (copyText != null)
    {
      ClipData clip = ClipData.newPlainText(label, copyText);

      if (clipboard != null)
      {
        clipboard.setPrimaryClip(clip);
        Snackbar.make(webView, toastMessage, Snackbar.LENGTH_SHORT).show();
      }
    }
  }

  public void handlePermissionDenied()
  {
    // After a denial, a false rationale result means the system will not show the prompt again. In
    // that case the snackbar opens the app's settings page instead of asking again.
    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    {

      // Permission Denied with never ask checked
      Snackbar snackbar = Snackbar
              .make(webView, getString(R.string.permission_permanent_denied), Snackbar.LENGTH_INDEFINITE);

      snackbar.setAction(getString(android.R.string.ok), new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {

          Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          intent.setData(Uri.parse("package:" + getPackageName()));
          startActivity(intent);
        }
      });

      snackbar.show();
    }
    else
    {

      showPermissionDeniedSnackbar();
    }
  }

  public void onPermissionGranted()
  {
    saveImage();
  }

  public void requestStoragePermission()
  {
    // 101 is the request code that onRequestPermissionsResult matches to route the answer back
    // here.
    ActivityCompat.requestPermissions(this, storagePermissions, 101);
  }

  @Override
  public void onBackPressed()
  {
    // Back first walks the WebView history; only at its start does it show an interstitial that
    // has loaded and then close the activity.
    if (webView.canGoBack()) webView.goBack();
    else
    {
      if (interstitialAd != null && interstitialAd.isLoaded()) this.interstitialAd.show();
      super.onBackPressed();
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Each handled case runs its action and logs a named analytics event, then falls through to
    // the superclass result.
    switch (item.getItemId())
    {

      case R.id.context_image_copy_link:

        copyToClipboard("IMAGE_LINK", imageUrl, getResources()
                .getString(R.string.image_url_copied));

        analytics.logEvent(AnalyticsLogger.EventCategories.browserAction, "COPY_IMAGE_LINK");
        break;

      case R.id.context_image_save:
        saveImage();
        analytics.logEvent(AnalyticsLogger.EventCategories.browserAction, "SAVE_IMAGE");

        break;

      case R.id.context_image_share:

        shareImage();
        analytics.logEvent(AnalyticsLogger.EventCategories.browserAction, "SHARE_IMAGE");

        break;
    }
    return super.onContextItemSelected(item);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_browse);
    analytics = new AnalyticsLogger(this);
    // The flag is read here, before setupAds at the end of onCreate decides on it.
    skuPurchased = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_SKU_PURCHASED", false);

    // SearchEngine.buildUrl turns the "url" extra into the page to load.
    String search = getIntent().getStringExtra("url");
    String browseURL = SearchEngine.create(this).buildUrl(search);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    progressBar = findViewById(R.id.progress);
    webView = findViewById(R.id.webView);
    WebSettings webSettings = webView.getSettings();

    webSettings.setJavaScriptEnabled(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setAppCacheEnabled(false);
    // The cache is cleared just below, so this mode can only reuse resources cached after that and
    // otherwise uses the network.
    webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    webView.setScrollbarFadingEnabled(false);

    webView.clearCache(true);
    webView.clearHistory();

    // The bar shows when each page starts and hides when the page becomes visible or finishes,
    // whichever comes first.
    webView.setWebViewClient(new WebViewClient()
    {
      @Override
      public void onPageCommitVisible(WebView view, String url)
      {
        super.onPageCommitVisible(view, url);
        progressBar.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
        super.onPageStarted(view, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
      }
    });
    webView.loadUrl(browseURL);

    // Registering makes long-presses on the WebView call onCreateContextMenu.
    registerForContextMenu(webView);
    // The download manager is obtained here, before any context action can run, because the save
    // path needs it.
    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    setupAds();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);

    // The hit test describes the last touched element. An image or a linked image gets the image
    // menu; anything else is only logged, so no items show and imageUrl keeps its previous value.
    final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
    switch (hitTestResult.getType())
    {
      case WebView.HitTestResult.IMAGE_TYPE:
      case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
        imageUrl = hitTestResult.getExtra();
        getMenuInflater().inflate(R.menu.context_image, menu);
        break;

      default:
        Log.d("IMAGESEARCH", "hitTestResult Extra:" + hitTestResult.getExtra());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.menu_browse, menu);
    return true;
  }

  @Override
  protected void onDestroy()
  {
    // The pause, resume and destroy calls reach the banner only when it was created.
    if (adView != null) adView.destroy();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {

    switch (item.getItemId())
    {
      case R.id.action_copy_url:

        // Copy Page URL to Clipboard
        copyToClipboard("PAGE_LINK", webView.getUrl(), getResources()
                .getString(R.string.page_url_copied));

        analytics.logEvent(AnalyticsLogger.EventCategories.browserAction, "COPY_PAGE_LINK");
        return true;

      case R.id.action_share_url:

        // Share Page URL
        Intent intentToShare = new Intent();
        intentToShare.setAction(Intent.ACTION_SEND);
        intentToShare.putExtra(Intent.EXTRA_SUBJECT, "Subject Text");
        // The shared text is the page URL, a blank line, and then two string resources, each on
        // its own line.
        intentToShare.putExtra(Intent.EXTRA_TEXT, webView.getUrl() + "\n\n" + getResources()
                .getString(R.string.result_text) + "\n" + getResources()
                .getString(R.string.app_url));
        intentToShare.setType("text/plain");

        startActivity(Intent.createChooser(intentToShare, getResources()
                .getString(R.string.share_result_title)));

        analytics.logEvent(AnalyticsLogger.EventCategories.browserAction, "SHARE_IMAGE_LINK");
        return true;

      case R.id.action_open_browser:
        // Before a page loads, getUrl returns null; that case is logged as an exception event and
        // the item is still reported as handled.
        if (webView.getUrl() == null)
        {
          analytics.logEvent(AnalyticsLogger.EventCategories.appException, "BROWSER_NULL_URI");

          return true;
        }
        Uri urlObject = Uri.parse(webView.getUrl());

        if (urlObject == null) return true;

        Intent intent = new Intent(Intent.ACTION_VIEW, urlObject);
        startActivity(intent);
        analytics.logEvent(AnalyticsLogger.EventCategories.browserAction, "OPEN_IN_BROWSER");

        return true;

      // The toolbar's up arrow, enabled in onCreate, closes the activity.
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    if (adView != null) adView.pause();
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (requestCode == 101)
    {
      // An empty results array, which comes from a cancelled request, counts as a denial.
      if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) handlePermissionDenied();
      else onPermissionGranted();
    }
  }

  @Override
  protected void onResume()
  {
    if (adView != null) adView.resume();
    super.onResume();
  }
}
