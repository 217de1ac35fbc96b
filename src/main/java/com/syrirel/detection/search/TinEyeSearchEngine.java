/*
 * Supplies the TinEye search prefix from string resources, and buildUrl adds no language or
 * SafeSearch suffix.
 */
package com.syrirel.detection.search;

import android.content.Context;

import com.syrirel.detection.R;

public class TinEyeSearchEngine extends SearchEngine {

    public TinEyeSearchEngine(Context context) {
        super(context);
        searchUrl = context.getResources().getString(R.string.tineye_search_url);
    }
}
