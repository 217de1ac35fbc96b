/*
 * WebView subclass whose constructors all pass the Context through createCompatContext first. On
 * API 21 and 22 that returns a context built from an empty Configuration. On other versions the
 * original Context is used unchanged.
 */
package com.syrirel.detection.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView {
    public LollipopFixedWebView(Context context) {
        super(createCompatContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(createCompatContext(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(createCompatContext(context), attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LollipopFixedWebView(Context context, AttributeSet attrs,
                                int defStyleAttr, int defStyleRes) {
        super(createCompatContext(context), attrs, defStyleAttr, defStyleRes);
    }

    /**
     * This WebView constructor is deprecated but is still forwarded with the adjusted Context.
     */
    public LollipopFixedWebView(Context context, AttributeSet attrs,
                                int defStyleAttr, boolean privateBrowsing) {
        super(createCompatContext(context), attrs, defStyleAttr, privateBrowsing);
    }

    /**
     * Returns a new Context with its own Resources instead of the caller's, only for versions from
     * LOLLIPOP up to but not including M.
     */
    public static Context createCompatContext(Context context) {
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.LOLLIPOP
                && version < Build.VERSION_CODES.M) {
            Configuration overrideConfig = new Configuration();
            return context.createConfigurationContext(overrideConfig);
        }
        return context;
    }
}
