/*
 * Checks how the search engine classes turn an image link into a results URL and which engine the
 * stored setting selects. Each engine is built on the Robolectric application context. The engine
 * and the safe-search level are chosen by writing string indexes into the default shared
 * preferences before the engine is created.
 */
package com.syrirel.detection.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.syrirel.detection.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** Search URLs: each engine gets the image link back intact, Google with language and safety. */
@RunWith(RobolectricTestRunner.class)
public class SearchEngineTest {
  /**
   * The space, '?', '&' and '=' in the link all need encoding, and getQueryParameter decodes only
   * once. So an equal result shows the link was encoded exactly once: left raw, "&token=x" would
   * become a separate parameter.
   */
  private static final String LINK = "https://images.test/a b/c.jpg?alt=media&token=x";
  private final Context context = RuntimeEnvironment.getApplication();

  private void choose(String key, String value) {
    // commit() writes synchronously, so the engine created on the next line already reads the new
    // value.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
  }

  @Test
  public void eachEngineEncodesTheLinkOnce() {
    String google = new GoogleSearchEngine(context).buildUrl(LINK);
    assertTrue(google.startsWith(context.getString(R.string.google_search_url)));
    assertEquals(LINK, Uri.parse(google).getQueryParameter("image_url"));
    assertEquals(LINK, Uri.parse(new YandexSearchEngine(context).buildUrl(LINK))
        .getQueryParameter("url"));
    assertEquals(LINK, Uri.parse(new TinEyeSearchEngine(context).buildUrl(LINK))
        .getQueryParameter("url"));
    // Bing gets the link inside its q parameter behind an "imgurl:" prefix, not as a parameter of
    // its own.
    assertEquals("imgurl:" + LINK, Uri.parse(new BingSearchEngine(context).buildUrl(LINK))
        .getQueryParameter("q"));
  }

  @Test
  public void googleAddsLanguageAndSafeSearch() {
    // The stored value is the array index: "0" should give safe=high, "1" medium and "2" off.
    String[] safety = {"high", "medium", "off"};
    for (int i = 0; i < safety.length; i++) {
      choose("safe_search_list", String.valueOf(i));
      Uri url = Uri.parse(new GoogleSearchEngine(context).buildUrl(LINK));
      assertEquals(Locale.getDefault().getLanguage(), url.getQueryParameter("hl"));
      assertEquals(safety[i], url.getQueryParameter("safe"));
    }
  }

  @Test
  public void settingPicksTheEngine() {
    // Indexes "0" and "1" both map to Google, so the loop checks four settings against three
    // classes.
    Class<?>[] engines = {GoogleSearchEngine.class, GoogleSearchEngine.class,
        YandexSearchEngine.class, BingSearchEngine.class};
    for (int i = 0; i < engines.length; i++) {
      choose("search_engine_list", String.valueOf(i));
      assertEquals(engines[i], SearchEngine.create(context).getClass());
    }
  }
}
