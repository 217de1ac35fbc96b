/*
 * Shows reverse-image search results from three engines, one WebView fragment per tab, and acts on
 * images the user long-presses inside them. When the pager adapter creates a fragment, each engine
 * turns the "url" extra into its own start URL. Fragments call back through SearchEngineListener:
 * setImageUrl stores the pressed image when the context menu opens, and the save, share and copy
 * callbacks then act on that stored imageUrl. Saving needs storage write permission; without it a
 * request goes out with code 102, and onRequestPermissionsResult retries the save or explains the
 * denial in a snackbar. Sharing downloads the image into files/ion, or decodes a data URL, and
 * sends it through a StreamProvider URI. A banner and an interstitial shown on leaving are set up
 * only when the purchase flag is false.
 */
package com.syrirel.detection;

import android.Manifest;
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
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import com.commonsware.cwac.provider.StreamProvider;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.syrirel.detection.search.BingSearchEngine;
import com.syrirel.detection.search.GoogleSearchEngine;
import com.syrirel.detection.search.SearchEngine;
import com.syrirel.detection.search.TinEyeSearchEngine;
import com.syrirel.detection.search.YandexSearchEngine;
import com.syrirel.detection.utils.AnalyticsLogger;
import com.syrirel.detection.utils.DownloadHelper;

import java.io.File;
import java.io.FileOutputStream;

public class MultiBrowseActivity extends AppCompatActivity implements SearchEngineFragment.SearchEngineListener {
    /**
     * The single permission passed to requestPermissions; only grantResults[0] is checked in the
     * result.
     */
    private static final String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    ViewPager viewPager;
    SearchPagerAdapter pagerAdapter;
    private AnalyticsLogger eventTracker;
    private ProgressBar progressBar;
    private TabLayout tabLayout;
    /**
     * The image under the last long-press, set by setImageUrl; it is null until the first image
     * context menu opens.
     */
    private String imageUrl;
    /**
     * Taken from the "url" extra in onCreate and passed to every engine's buildUrl in getItem.
     */
    private String searchedImageUrl;
    /**
     * Read once in onCreate from "PREF_SKU_PURCHASED"; when true, setupAds does nothing, so adView
     * and interstitialAd stay null.
     */
    private boolean skuPurchased;
    private AdView adView;
    /**
     * Null when the purchase flag is set; onBackPressed checks for null before showing it.
     */
    private InterstitialAd interstitialAd;
    private DownloadManager downloadManager;

    private void setupAds() {
        // One AdRequest is built and shared by the interstitial and the banner.
        if (!skuPurchased) {
            MobileAds.initialize(
                    this,
                    "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
            AdRequest adRequest = new AdRequest.Builder().build();

            // Set up the interstitial ad
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            interstitialAd.loadAd(adRequest);

            // Load the adview and request an ad
            adView = findViewById(R.id.adView);
            if (adView != null) {
                adView.loadAd(adRequest);
                // The banner is made visible only from onAdLoaded, so it shows only after an ad
                // has actually loaded.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    private void downloadImage() {
        // Without permission, the save resumes only through onRequestPermissionsResult calling
        // onStoragePermissionGranted, which calls this method again.
        if (hasStoragePermission()) {
            saveImageToDownloads();
        } else {
            requestStoragePermission();
        }
    }

    private void downloadAndShareImage() {
        // getFileExtensionFromUrl returns an empty string when it finds no extension. Example:
        // ".../cat.png" shares as "image.png", and ".../cat" shares as "image.jpg".
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(imageUrl);
        if (!fileExtension.isEmpty())
            downloadImageToFile(imageUrl, "image." + fileExtension);
        else
            downloadImageToFile(imageUrl, "image.jpg");
    }

    private void saveImageToDownloads() {
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(imageUrl);
        try {
            Uri uri = Uri.parse(imageUrl);
            String lastSegment = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "image";
            // A URL without a path, such as a data URL, is named "image" and handled the same way
            // as a segment without a dot.
            int lastDot = lastSegment.lastIndexOf(".");
            // Example: ".../img/cat.png" keeps "cat.png"; ".../img/cat" has no dot and no
            // extension, so it becomes "cat.jpg".
            if (lastDot < 0) {
                // No extension in url
                if (!fileExtension.isEmpty())
                    lastSegment += "." + fileExtension;
                else
                    lastSegment += ".jpg";
            }
            // The download manager takes only http and https, so a data URL is decoded into
            // Downloads here. Any failure is logged and shown.
            if (!imageUrl.startsWith("data:"))
                DownloadHelper.enqueueDownload(downloadManager, Uri.parse(imageUrl), lastSegment);
            else if (!saveDataUrlToFile(imageUrl, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), lastSegment)))
                Snackbar.make(tabLayout, getString(R.string.save_error), Snackbar.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any exception from parsing, enqueueing or writing ends here, so a failed save shows
            // the same snackbar as a failed data URL decode.
            e.printStackTrace();
            Snackbar.make(tabLayout, getString(R.string.save_error), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Puts tabs in the same order as getItem: Google 0, Yandex 1, Bing 2. An index that has no tab
     * makes getTabAt return null, and the current selection is kept.
     */
    private void selectEngineTab() {
        SearchEngine engine = SearchEngine.create(this);
        int tabIndex = 0;
        if (engine instanceof GoogleSearchEngine) {
            tabIndex = 0;
        } else if (engine instanceof YandexSearchEngine) {
            tabIndex = 1;
        } else if (engine instanceof BingSearchEngine) {
            tabIndex = 2;
        } else if (engine instanceof TinEyeSearchEngine) {
            tabIndex = 3;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
        if (tab != null) {
            tab.select();
        }
    }

    private void shareCurrentImage() {
        downloadAndShareImage();
    }

    /**
     * The StreamProvider authority "com.syrirel.detection" must match the provider the app
     * declares. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the file through the
     * URI. The chooser title is empty.
     */
    private void shareFile(File file) {
        Uri uri = StreamProvider.getUriForFile("com.syrirel.detection", file);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");
        startActivity(Intent.createChooser(shareIntent, ""));
    }

    /** Returns false when the payload is no image or the file cannot be written. */
    private boolean saveDataUrlToFile(String url, File file) {
        // Everything after the first comma is Base64-decoded; with no comma, indexOf gives -1, so
        // the whole string is decoded. Malformed Base64 makes Base64.decode throw
        // IllegalArgumentException to the caller.
        byte[] imageBytes = Base64.decode(url.substring(url.indexOf(",") + 1), Base64.DEFAULT);

        // decodeByteArray returns null when the bytes are not an image format the platform can
        // decode.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        if (bitmap == null)
            return false;
        try {
            FileOutputStream out = new FileOutputStream(file);
            // The image is re-encoded as JPEG at quality 100 whatever its source format, which is
            // why the caller always names the file "image.jpg".
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void downloadImageToFile(String url, String filename) {
        // Files land in an app-private "ion" folder under getFilesDir, which StreamProvider then
        // exposes for sharing.
        File saveDir = new File(getFilesDir(), "ion");
        // A null url means no image was long-pressed yet; nothing happens and the progress bar is
        // not shown.
        if (url == null)
            return;
        progressBar.setVisibility(View.VISIBLE);
        // Data URLs are decoded at once on the calling thread without Ion. They are always written
        // as "image.jpg", whatever filename says.
        if (url.startsWith("data:")) {
            File saveFile = new File(saveDir, "image.jpg");
            saveDir.mkdirs();
            progressBar.setVisibility(View.GONE);
            if (saveDataUrlToFile(url, saveFile))
                shareFile(saveFile);
            else
                Snackbar.make(tabLayout, getString(R.string.share_error), Snackbar.LENGTH_SHORT).show();
            return;
        }
        File saveFile = new File(saveDir, filename);
        // Ion streams the URL into saveFile and reports progress on progressBar; the callback then
        // gets either the file or an exception.
        Ion.with(this).load(url).progressBar(progressBar).write(saveFile).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                // A non-null result is the downloaded file. On failure nothing is shared and the
                // error is logged and shown.
                progressBar.setVisibility(View.GONE);
                if (result != null) {
                    shareFile(result);
                } else {
                    e.printStackTrace();
                    Snackbar.make(tabLayout, getString(R.string.share_error), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A null url does nothing and shows no snackbar. The label becomes the clip's description.
     */
    private void copyToClipboard(String label, String url, String successMsg) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (url != null) {
            ClipData clip = ClipData.newPlainText(label, url);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                // short snackbar
                Snackbar.make(tabLayout, successMsg, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * After a denial, shouldShowRequestPermissionRationale returning false means the system will
     * no longer show the dialog. The OK action then opens this app's details page in Settings so
     * the user can grant the permission there.
     */
    public void handlePermissionDenied() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Permission Denied permanently
            Snackbar snackbar = Snackbar.make(viewPager,
                    getString(R.string.permission_permanent_denied),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(
                            getString(android.R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.parse("package:" + getPackageName());
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
            snackbar.show();
        } else {
            // Just deny permission
            showPermissionRationale();
        }
    }

    /**
     * downloadImage now passes the permission check and saves.
     */
    public void onStoragePermissionGranted() {
        downloadImage();
    }

    /**
     * Request code 102 must match the check in onRequestPermissionsResult.
     */
    public void requestStoragePermission() {
        ActivityCompat.requestPermissions(this,
                storagePermissions,
                102);
    }

    /**
     * The snackbar stays up until dismissed, and OK asks for the permission again.
     */
    public void showPermissionRationale() {
        // indefinite snackbar
        Snackbar snackbar = Snackbar.make(viewPager,
                getString(R.string.permission_error), Snackbar.LENGTH_INDEFINITE)
                .setAction(
                        getString(android.R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestStoragePermission();
                            }
                        });
        snackbar.show();
    }

    @Override
    public void setImageUrl(String url) {
        imageUrl = url;
    }

    @Override
    public void shareImage() {
        shareCurrentImage();
    }

    @Override
    public void copyImageLink() {
        copyToClipboard("IMAGE_LINK", imageUrl, getResources().getString(R.string.image_url_copied));
    }

    @Override
    public void onBackPressed() {
        // getExistingFragment returns the fragment the adapter recorded for the current page. If
        // its WebView goes back, the activity stays; otherwise a loaded interstitial is shown and
        // the activity closes as usual.
        SearchEngineFragment fragment = (SearchEngineFragment) pagerAdapter.getExistingFragment(viewPager.getCurrentItem());
        if (!fragment.goBackIfPossible()) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_browse);

        eventTracker = new AnalyticsLogger(this);
        // Read before setupAds runs at the end of onCreate, which depends on it.
        skuPurchased = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_SKU_PURCHASED", false);
        // This may be null when the extra is missing; it is passed to buildUrl unchanged.
        searchedImageUrl = getIntent().getStringExtra("url");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // getTabAt returns null for a missing tab; the resulting exception is swallowed, so the
        // tabs keep whatever icons were set before it.
        try {
            tabLayout.getTabAt(0).setIcon(R.mipmap.google_logo);
            tabLayout.getTabAt(1).setIcon(R.mipmap.yandex_logo);
            tabLayout.getTabAt(2).setIcon(R.mipmap.bing_logo);
        } catch (Exception e) {
        }
        // Must run after setupWithViewPager, because the tabs do not exist before that.
        selectEngineTab();
        progressBar = findViewById(R.id.progress);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        setupAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_browse, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes directly; unlike onBackPressed, it neither navigates the WebView back nor
        // shows the interstitial.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Fetched before the switch because all three actions use the current page URL.
        // WebView.getUrl is null before any page has loaded.
        SearchEngineFragment fragment = (SearchEngineFragment) pagerAdapter.getExistingFragment(viewPager.getCurrentItem());
        String currentUrl = fragment.getCurrentUrl();

        switch (item.getItemId()) {
            // With no URL, nothing opens and an exception event is logged. A failure to start a
            // browser is swallowed.
            case R.id.action_open_browser:
                if (currentUrl != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                    try {
                        startActivity(browserIntent);
                    } catch (Exception e) {
                    }
                } else {
                    eventTracker.logException(AnalyticsLogger.EventActions.browserNullUrl);
                }
                break;
            case R.id.action_copy_url:
                copyToClipboard("PAGE_LINK", currentUrl, getResources().getString(R.string.page_url_copied));
                break;
            case R.id.action_share_url:
                Intent urlShareIntent = new Intent();
                urlShareIntent.setAction(Intent.ACTION_SEND);
                urlShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Text");
                // Body example: the page URL, a blank line, the result text, a newline, then the
                // app URL.
                String shareUrlBody = currentUrl + "\n\n" + getResources().getString(R.string.result_text)
                        + "\n" + getResources().getString(R.string.app_url);
                urlShareIntent.putExtra(Intent.EXTRA_TEXT, shareUrlBody);
                urlShareIntent.setType("text/plain");
                startActivity(Intent.createChooser(urlShareIntent,
                        getResources().getString(R.string.share_result_title)));
                break;
            default:
                // Unhandled ids go to the superclass; handled ones fall through to return true.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults counts as a denial.
        if (requestCode == 102) {
            if ((grantResults.length > 0) && (grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)) {
                onStoragePermissionGranted();
            } else {
                handlePermissionDenied();
            }
        }
    }

    @Override
    public void saveImage() {
        downloadImage();
    }

    /**
     * Keeps a position-to-fragment map so the activity can reach the fragment shown on a page.
     * Entries are added in instantiateItem and removed in destroyItem.
     */
    private class SearchPagerAdapter extends FragmentPagerAdapter {
        SparseArray<Fragment> fragments = new SparseArray<>();

        SearchPagerAdapter(FragmentManager fragmentManager) {
            // only the current fragment is resumed
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // Three pages, matching getItem: Yandex at 1, Bing at 2, Google at 0.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No text titles, so the tabs show only the icons set in onCreate.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem either returns a fragment the FragmentManager already holds or
            // calls getItem. Recording here covers both cases, while recording in getItem would
            // miss restored fragments.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0, and any position not listed, falls to Google.
            SearchEngine engine;
            switch (position) {
                case 1:
                    engine = new YandexSearchEngine(MultiBrowseActivity.this);
                    break;
                case 2:
                    engine = new BingSearchEngine(MultiBrowseActivity.this);
                    break;
                default:
                    engine = new GoogleSearchEngine(MultiBrowseActivity.this);
                    break;
            }

            // Each engine turns the searched image URL into its own results URL, which becomes the
            // fragment's argument.
            return SearchEngineFragment.newInstance(engine.buildUrl(searchedImageUrl));
        }

        Fragment getExistingFragment(int position) {
            return fragments.get(position);
        }
    }

}
