/*
 * Builds Google reverse-image search URLs. The constructor loads the base URL from resources. The
 * two overrides then add the device language and a SafeSearch level read from preferences, and
 * buildUrl appends them in that order.
 */
package com.syrirel.detection.search;

import android.content.Context;

import com.syrirel.detection.R;

import java.util.Locale;

public class GoogleSearchEngine extends SearchEngine {

    public GoogleSearchEngine(Context context) {
        super(context);
        searchUrl = context.getResources().getString(R.string.google_search_url);
    }

    @Override
    protected String languageParam() {

        // Locale.getLanguage returns a bare language code, so an English device gets "&hl=en".
        String lang = Locale.getDefault().getLanguage();
        return "&hl=" + lang;
    }

    @Override
    protected String safeSearchParam() {
        String param;
        // A missing or unrecognised value falls back to high, while "2" yields "&safe=off".
        String value = preferences.getString("safe_search_list", "0");

        switch (value){
            case "0":
                return "&safe=high";
            case "1":
                param = "&safe=medium";
                break;
            case "2":
                param = "&safe=off";
                break;
            default:
                param = "&safe=high";

        }

        return param;
    }

}
