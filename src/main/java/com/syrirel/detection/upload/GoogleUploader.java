package com.syrirel.detection.upload;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import b.g.a.c0.f;
import b.g.b.h;
import b.g.b.n;
import b.g.b.p;
import b.g.b.s.o;
import b.g.b.s.q;
import b.g.b.s.r;

import com.syrirel.detection.R;
import com.syrirel.detection.search.GoogleSearchEngine;
import com.syrirel.detection.search.SearchEngine;

import java.io.File;

import org.jsoup.nodes.k;

/**
 * Uploads to the configured Google endpoint, then reads the result image URL from the page the
 * redirect points to.
 */
public class GoogleUploader extends StorageUploader {


    private String resultSelector;

    public GoogleUploader(Context context) {
        super(context);

        //Search Engine
        SearchEngine searchEngine = new GoogleSearchEngine(context);

        //Uploader
        storageName = "Google";
        // The endpoint, the upload key and the result selector all come from string resources.
        uploadUrl = context.getString(R.string.google_upload_url);
        uploadKey = context.getString(R.string.google_upload_key);
        resultSelector = context.getString(R.string.google_uploaded_img_selector);

    }

    @Override
    public void uploadFile(File file) {
        Log.e("IMAGESEARCH", "Upload File");

        if (file == null) {
            listener.onError("File is NULL!");
            return;
        }

        o<b.g.b.s.d_2> fileUploader = h.c(context);
        fileUploader.a("POST", uploadUrl);
        // These casts all refer to the same fileUploader object, so every step configures one
        // request.
        r redirectBuilder = (b.g.b.s.d_2) fileUploader;
        redirectBuilder.a(false);
        r progressBuilder = (b.g.b.s.d_2) redirectBuilder;
        progressBuilder.a(new n() {
            @Override
            public void a(long current, long total) {
                // Long arithmetic avoids int overflow. For example, 3 MB of 12 MB gives 25.
                int progressCount = (int) (current * 100 / total);
                listener.onProgress(progressCount);
            }
        });
        q multipartBuilder = (b.g.b.s.d_2) progressBuilder;
        multipartBuilder.a(uploadKey, file);

        ((b.g.b.s.h) multipartBuilder).a().a().b(new f<p<String>>() {
            @Override
            public void a(Exception e, p<String> response) {
                if (listener != null) {
                    try {
                        // Only a 302 reply counts, and its Location header names the page
                        // ResultFetcher reads. Any other status, or an exception, reports failure.
                        if (response.a().a() == 302) {
                            String headerValue = response.a().b().b("Location");
                            if (headerValue != null) {
                                new ResultFetcher().execute(headerValue);
                            } else {
                                reportFailure();
                                listener.onError("Null Google link");
                            }
                        } else {
                            reportFailure();
                            listener.onError("Wrong HTTP header");
                        }
                    } catch (Exception ex) {
                        reportFailure();
                        listener.onError(ex.getMessage());
                    }

                }
            }
        });
    }

    private class ResultFetcher extends AsyncTask<String, Void, String> {

        /**
         * Runs off the main thread. Returns null on any error or when no element matches.
         */
        @Override
        protected String doInBackground(String... strings) {

            String resultUrl = strings[0];

            try {
                k imgElement = e.a.c_2.a(resultUrl).get().f(resultSelector).g();
                if (imgElement != null) {
                    String imgUrl = "https:" + imgElement.b("src");
                    return imgUrl;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (listener != null) {
                if (s != null) {
                    reportSuccess();
                    listener.onSuccess(s);
                } else {
                    reportFailure();
                    listener.onError("Null Link!");
                }
            }
        }
    }
}
