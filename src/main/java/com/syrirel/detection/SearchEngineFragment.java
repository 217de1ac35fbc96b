/*
 * Shows one search engine's results page in a WebView and reports image long-presses to its host
 * activity. newInstance stores the start URL under "param1"; onCreate reads it back, and
 * onCreateView sets up the WebView and loads it. onAttach requires the host to implement
 * SearchEngineListener. On a long-press over an image, onCreateContextMenu first passes the image
 * address through setImageUrl, then inflates the image menu, so the save, share or copy callback
 * sent later from onContextItemSelected acts on that address. The host drives back navigation and
 * its menu actions through goBackIfPossible and getCurrentUrl.
 */
package com.syrirel.detection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.syrirel.detection.utils.LollipopFixedWebView;

public class SearchEngineFragment extends Fragment {

    private String searchUrl;
    private SearchEngineListener listener;
    private ProgressBar progressBar;
    private LollipopFixedWebView webView;

    public static SearchEngineFragment newInstance(String url) {
        SearchEngineFragment fragment = new SearchEngineFragment();
        Bundle args = new Bundle();
        // The key must match the one read in onCreate.
        args.putString("param1", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches a detached activity; every use checks it for null.
        listener = null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_engine, container, false);
        webView = view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progress);

        WebSettings webSettings = webView.getSettings();
        // Wide viewport with overview mode fits result pages to the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAppCacheEnabled(false);
        // LOAD_CACHE_ELSE_NETWORK uses cached responses even when expired. The clearCache(true)
        // and clearHistory calls below start each new view with an empty cache and no back
        // history.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.clearCache(true);
        webView.clearHistory();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // The bar is hidden by whichever of commit-visible and finished fires first;
                // onPageStarted shows it again for every later navigation.
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        webView.loadUrl(searchUrl);
        // Registering makes a long-press on the WebView call onCreateContextMenu.
        registerForContextMenu(webView);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SearchEngineListener) {
            listener = (SearchEngineListener) context;
        } else {
            // The check fails at attach time, so a host without the interface never reaches the
            // callbacks.
            throw new RuntimeException(context.toString()
                    + " must implement SearchEngineListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.context_image_save:
                if (listener != null)
                    listener.saveImage();
                break;
            case R.id.context_image_share:
                if (listener != null)
                    listener.shareImage();
                break;
            case R.id.context_image_copy_link:
                if (listener != null)
                    listener.copyImageLink();
                break;
        }
        // Returns true for every item, including ids not listed, so each selection counts as
        // handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchUrl = getArguments().getString("param1");
        }
    }

    boolean goBackIfPossible() {
        // webView is null before onCreateView; that returns false, and the host then treats the
        // fragment as having no history.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    String getCurrentUrl() {
        return webView.getUrl();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        WebView.HitTestResult hitTestResult = webView.getHitTestResult();
        // Only image hits add items. For any other hit type the menu stays empty and nothing
        // shows.
        switch (hitTestResult.getType()) {
            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                if (listener != null)
                    listener.setImageUrl(hitTestResult.getExtra());
                if (getActivity() != null) {
                    getActivity().getMenuInflater().inflate(R.menu.context_image, menu);
                }
                break;
        }
    }

    /**
     * Callbacks the host activity must implement; onAttach enforces this.
     */
    public interface SearchEngineListener {
        void setImageUrl(String url);

        void shareImage();

        void copyImageLink();

        void saveImage();
    }
}
