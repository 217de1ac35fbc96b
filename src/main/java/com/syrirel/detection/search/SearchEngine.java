/*
 * Base for reverse-image search URL builders. The constructor loads default preferences, and each
 * subclass then sets searchUrl. buildUrl joins that prefix, the URI-encoded image URL, the
 * language suffix and the SafeSearch suffix. The base versions of both suffixes are empty.
 */
package com.syrirel.detection.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public abstract class SearchEngine {

    protected String searchUrl;
    protected SharedPreferences preferences;
    SearchEngine(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SearchEngine create(Context context) {

        SharedPreferences preferences;
        //get search engine name
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String engine = preferences.getString("search_engine_list", "0");
        // Only "2" and "3" choose another engine, and every other value, including a missing key,
        // gives Google.
        switch (engine) {
            case "0":
                return new GoogleSearchEngine(context);
            case "2":
                return new YandexSearchEngine(context);
            case "3":
                return new BingSearchEngine(context);
            default:
                return new GoogleSearchEngine(context);

        }
    }

    protected String languageParam() {
        return "";
    }

    public String buildUrl(String imageUrl) {
        // Encoding keeps the image URL as a single query value, so "a&b" becomes "a%26b" and
        // cannot start a new parameter.
        imageUrl =Uri.encode(imageUrl);
        return searchUrl+ imageUrl + languageParam() + safeSearchParam();
    }

    protected String safeSearchParam() {
        return "";
    }

}
