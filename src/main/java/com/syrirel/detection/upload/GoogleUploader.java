/*
 * Uploads an image as a multipart POST, then scrapes the page it redirects to for the hosted image
 * link. The POST runs with redirects off so the 302 Location header can be read. ResultFetcher
 * then loads that page off the main thread, takes the first element matching the configured
 * selector and prefixes its src with "https:". Progress, success and errors go to the
 * UploadListener held by the base class, and analytics are logged with each outcome.
 */
package com.syrirel.detection.upload;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import com.syrirel.detection.R;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class GoogleUploader extends StorageUploader {


    /**
     * CSS selector from resources that Jsoup uses to find the uploaded image on the result page.
     */
    private String resultSelector;

    public GoogleUploader(Context context) {
        super(context);

        //Uploader
        storageName = "Google";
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

        Builders.Any.B request = Ion.with(context).load("POST", uploadUrl);
        // Keeps the 302 response, so its Location header, the address of the result page, can be
        // read below.
        request.followRedirect(false);
        request.uploadProgress(new ProgressCallback() {
            @Override
            public void onProgress(long current, long total) {
                // Whole percent, for example 3000 of 12000 bytes gives 25.
                int progressCount = (int) (current * 100 / total);
                listener.onProgress(progressCount);
            }
        });
        request.setMultipartFile(uploadKey, file)
                .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> response) {
                if (listener != null) {
                    // Any exception raised while reading the response, for example from missing
                    // headers, is reported as an upload failure.
                    try {
                        if (response.getHeaders().code() == 302) {
                            String headerValue = response.getHeaders().getHeaders().get("Location");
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

    /**
     * Jsoup's network fetch runs in doInBackground off the main thread, and onPostExecute delivers
     * the outcome on the main thread.
     */
    private class ResultFetcher extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            String resultUrl = strings[0];

            try {
                Element imgElement = Jsoup.connect(resultUrl).get().select(resultSelector).first();
                if (imgElement != null) {
                    return "https:" + imgElement.attr("src");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // A fetch error and a missing element both end as null, which onPostExecute reports as
            // "Null Link!".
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
