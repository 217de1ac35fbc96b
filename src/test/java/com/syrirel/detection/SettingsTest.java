/*
 * Drives the home screen's menu and the screens it leads to, and reads choices back through the
 * default preferences the app uses. Preferences and the rate_me file are written by one step and
 * read by the next activity built, so the order of steps within each test matters. Private fields
 * are read or replaced by reflection where the screen shows nothing to check: the ad view, the
 * interstitial ad and the analytics tracker. Dialogs are found through Robolectric's record of the
 * latest one, which is reset before each expected dialog.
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

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.syrirel.detection.search.BingSearchEngine;
import com.syrirel.detection.search.GoogleSearchEngine;
import com.syrirel.detection.search.SearchEngine;
import com.syrirel.detection.search.YandexSearchEngine;
import com.syrirel.detection.upload.GoogleUploader;
import com.syrirel.detection.upload.StorageUploader;
import com.syrirel.detection.utils.AnalyticsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The home menu (settings, share, rate, remove ads), ads, and the snackbar layout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private SharedPreferences preferences() {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * A home screen with nothing shared.
   */
  private static HomeActivity home() {
    return Robolectric.buildActivity(HomeActivity.class).setup().get();
  }

  /** Picks an entry of a list preference through its dialog. */
  private static void choose(PreferenceFragmentCompat fragment, String key, int entry) {
    // Reset so the dialog read below is the one this click opens.
    ShadowDialog.reset();
    ((ListPreference) fragment.findPreference(key)).performClick();
    idleUntil(() -> ShadowDialog.getLatestDialog() != null);
    androidx.appcompat.app.AlertDialog dialog =
        (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    // A click at position entry picks that entry; waiting for the dialog to close means the choice
    // has been handled.
    dialog.getListView().performItemClick(null, entry, entry);
    idleUntil(() -> !dialog.isShowing());
  }

  @Test
  public void settingsShowThePreferencesAndAChoiceIsReadNext() {
    HomeActivity home = home();
    shadowOf(home).clickMenuItem(R.id.action_settings);
    Intent intent = shadowOf(home).getNextStartedActivity();
    assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
    PreferencesActivity settings =
        Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings
        .getSupportFragmentManager().findFragmentById(R.id.preferences_container);
    // Each of these five keys must exist in the settings screen.
    for (String key : new String[] {"search_engine_list", "process_list", "multi_engines",
        "browser_list", "safe_search_list"}) {
      assertNotNull(key, fragment.findPreference(key));
    }
    Map<String, SearchEngine> engines = new HashMap<>();
    engines.put("Google", new GoogleSearchEngine(context));
    engines.put("Yandex", new YandexSearchEngine(context));
    engines.put("Bing", new BingSearchEngine(context));
    String link = "https://images.test/photo.jpg";
    // Each offered label must map to one of the three engines; assertNotNull names the label if it
    // does not.
    CharSequence[] offered =
        ((ListPreference) fragment.findPreference("search_engine_list")).getEntries();
    for (int i = 0; i < offered.length; i++) {
      choose(fragment, "search_engine_list", i);
      // A new results screen after each choice shows the choice is read when a screen starts.
      BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class,
          new Intent(context, BrowseActivity.class).putExtra("url", link)).setup().get();
      SearchEngine engine = engines.get(offered[i].toString());
      assertNotNull(offered[i].toString(), engine);
      assertEquals(engine.buildUrl(link),
          ((WebView) browse.findViewById(R.id.webView)).getUrl());
    }
    // Process entry 1 must make StorageUploader.create return a GoogleUploader.
    choose(fragment, "process_list", 1);
    assertTrue(StorageUploader.create(home, preferences()) instanceof GoogleUploader);
  }

  @Test
  public void shareAppSendsTheAppLink() {
    HomeActivity home = home();
    shadowOf(home).clickMenuItem(R.id.action_share_app);
    // Share app goes through a chooser; the wrapped intent is plain text holding the app link.
    Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("text/plain", share.getType());
    assertEquals(context.getString(R.string.app_url), share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void rateDialogLogsTheWholeStars() throws Exception {
    HomeActivity home = home();
    shadowOf(home).clickMenuItem(R.id.action_rate_app);
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The rate dialog must carry the launcher icon and a visible neutral button.
    assertEquals(R.mipmap.ic_launcher, shadowOf(dialog).getIconId());
    assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    Screens.find(dialog.getWindow().getDecorView(), RatingBar.class).setRating(4);
    List<String> events = new ArrayList<>();
    // analyticsTracker is swapped by reflection for a logger that records each event and still
    // logs it, so the rating sent by the positive button can be read.
    Field tracker = HomeActivity.class.getDeclaredField("analyticsTracker");
    tracker.setAccessible(true);
    tracker.set(home, new AnalyticsLogger(home) {
      @Override
      public void logEvent(String event, String action) {
        events.add(event + ": " + action);
        super.logEvent(event, action);
      }
    });
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idleUntil(() -> !events.isEmpty());
    // Exactly one event, carrying the 4 stars set above.
    assertEquals(Collections.singletonList("User Rating: 4"), events);
  }

  private SharedPreferences rateMe() {
    // Holds install_date and launch_times, which the home screen reads at start to decide on the
    // dialog.
    return context.getSharedPreferences("rate_me", Context.MODE_PRIVATE);
  }

  /** Starts the home screen and, if the rate dialog shows by itself, presses the button. */
  private static boolean rateDialogAtStart(int button) {
    // Reset so a dialog from an earlier start is not counted.
    ShadowAlertDialog.reset();
    home();
    // One looper slice for the dialog to show if it will.
    idleUntil(() -> true);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null) {
      dialog.getButton(button).performClick();
      idleUntil(() -> !dialog.isShowing());
    }
    return dialog != null;
  }

  @Test
  public void rateDialogShowsByItselfAfterSevenDaysAndSevenLaunchesUntilAnswered() {
    // Installed just now: no dialog even with six launches stored.
    rateMe().edit().putLong("install_date", System.currentTimeMillis()).putInt("launch_times", 6)
        .commit();
    assertFalse(rateDialogAtStart(AlertDialog.BUTTON_NEGATIVE));
    // Seven days and five launches: the first start shows nothing, the second shows the dialog;
    // after a negative answer it shows again on the next start, after a positive one no more.
    rateMe().edit().putLong("install_date",
        System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)).putInt("launch_times", 5).commit();
    assertFalse(rateDialogAtStart(AlertDialog.BUTTON_NEGATIVE));
    assertTrue(rateDialogAtStart(AlertDialog.BUTTON_NEGATIVE));
    assertTrue(rateDialogAtStart(AlertDialog.BUTTON_POSITIVE));
    assertFalse(rateDialogAtStart(AlertDialog.BUTTON_NEGATIVE));

    // Cleared so the earlier positive answer does not carry over; at eight days and six launches
    // the dialog shows, and after neutral the next start shows none.
    rateMe().edit().clear().putLong("install_date",
        System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).putInt("launch_times", 6).commit();
    assertTrue(rateDialogAtStart(AlertDialog.BUTTON_NEUTRAL));
    assertFalse(rateDialogAtStart(AlertDialog.BUTTON_NEGATIVE));
  }

  private static Object field(Object owner, String name) throws Exception {
    // getDeclaredField looks only at the runtime class itself, so the field must be declared there
    // and not in a superclass.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  @Test
  public void removeAdsNeedsBillingAndOnlyAPurchaseStopsAds() throws Exception {
    HomeActivity home = home();
    Toolbar toolbar = home.findViewById(R.id.toolbar);
    // With no billing in the test environment, the remove ads item is hidden and the ad view is
    // gone from the screen, though the field is set.
    assertFalse(toolbar.getMenu().findItem(R.id.action_remove_ads).isVisible());
    assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
    assertNotNull(field(home, "adView"));

    // Pressing it anyway must explain the store problem and record no purchase.
    shadowOf(home).clickMenuItem(R.id.action_remove_ads);
    idleUntil(() -> snackbar(home) != null);
    assertEquals(context.getString(R.string.google_play_issue), snackbar(home));
    assertFalse(preferences().getBoolean("PREF_SKU_PURCHASED", false));

    // Billing error 2 must give a message that the store could not be reached, and 5 the purchase
    // error.
    home.onBillingError(2, null);
    idleUntil(() -> snackbar(home) != null
        && snackbar(home).contains("store could not be reached"));
    home.onBillingError(5, null);
    idleUntil(() -> context.getString(R.string.purchase_error).equals(snackbar(home)));

    // A remove_ads purchase is stored in PREF_SKU_PURCHASED; home and results screens built after
    // it hold no ad view and no interstitial.
    home.onProductPurchased("remove_ads", null);
    assertTrue(preferences().getBoolean("PREF_SKU_PURCHASED", false));
    assertNull(field(home(), "adView"));
    MultiBrowseActivity results = Robolectric.buildActivity(MultiBrowseActivity.class,
        new Intent(context, MultiBrowseActivity.class).putExtra("url", "https://a.test/x.jpg"))
        .setup().get();
    assertNull(field(results, "interstitialAd"));
  }

  @Test
  public void snackbarMovesTheFindButtonUpAndBack() throws Exception {
    // With no active network, pressing find must show a snackbar.
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    HomeActivity home = Screens.shareIn(Screens.image("snack.jpg", 300, 200));
    View find = home.findViewById(R.id.fabFind);
    find.performClick();
    idleUntil(() -> snackbar(home) != null);
    // The text view's grandparent is the snackbar's own layout, whose height the find button must
    // move up by.
    View layout = (View) home.getWindow().getDecorView()
        .findViewById(com.google.android.material.R.id.snackbar_text).getParent().getParent();
    idleUntil(() -> layout.getHeight() > 0 && find.getTranslationY() == -layout.getHeight());
    // When the snackbar goes by itself the button must come back; idleUntil's 400 rounds of 50 ms
    // let up to 20 seconds of looper time pass.
    idleUntil(() -> snackbar(home) == null && find.getTranslationY() == 0f);
  }
}
