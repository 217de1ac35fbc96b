/*
 * Lets the user crop the image cached under the name "image.jpg" and hands the crop back to the
 * caller through the activity result. Each onResume starts LoadImageTask, which decodes the cached
 * file off the main thread and shows it in the crop view, or shows a toast and logs an event when
 * decoding fails. OK passes the cropped bitmap to SaveCroppedImageTask, which saves it through
 * BitmapUtils under the same name and finishes with RESULT_OK when a file comes back. The progress
 * bar is shared by both tasks: each shows it before running and hides it when done.
 */
package com.syrirel.detection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syrirel.detection.utils.AnalyticsLogger;
import com.syrirel.detection.utils.BitmapUtils;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;

public class CropActivity extends AppCompatActivity
        implements View.OnClickListener {

    private CropImageView cropImageView;
    private AnalyticsLogger eventTracker;
    private ProgressBar progressBar;

    /**
     * Finishing with RESULT_CANCELED tells the caller that no crop was saved.
     */
    private void cancelCrop() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void saveCroppedImage() {
        // The crop is taken on the main thread; only the save call runs in the background task.
        Bitmap imageToSave = cropImageView.getCroppedBitmap();
        new SaveCroppedImageTask().execute(imageToSave);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnOk) {
            saveCroppedImage();
        } else if (view.getId() == R.id.btnCancel) {
            cancelCrop();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        eventTracker = new AnalyticsLogger(this);
        setSupportActionBar(findViewById(R.id.toolbar));
        progressBar = findViewById(R.id.progress);
        cropImageView = findViewById(R.id.cropImageView);
        findViewById(R.id.btnOk).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only after onCreate, so the image is decoded again after
        // onSaveInstanceState has cleared the view.
        new LoadImageTask().execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The crop view is emptied here and refilled from the cached file by LoadImageTask on the
        // next onResume.
        cropImageView.setImageBitmap(null);
        super.onSaveInstanceState(outState);
    }

    private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Both fields are set in onPreExecute on the main thread, before doInBackground reads
         * cachePath.
         */
        Context appContext;
        String cachePath;

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // decodeFile returns null for a missing or undecodable file; that null and any
                // exception both lead to the failure branch in onPostExecute.
                return BitmapFactory.decodeFile(cachePath);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                cropImageView.setImageBitmap(bitmap);
            } else {
                Toast.makeText(appContext, appContext.getString(R.string.crop_fail), Toast.LENGTH_SHORT)
                        .show();
                eventTracker.logEvent(AnalyticsLogger.EventCategories.browserAction,
                        AnalyticsLogger.EventActions.bitmapCrop);
            }
            // Runs on both branches, so the spinner never stays up after loading.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            appContext = CropActivity.this.getApplicationContext();
            progressBar.setVisibility(View.VISIBLE);
            cachePath = new File(getCacheDir(), "image.jpg").getPath();
        }
    }

    private class SaveCroppedImageTask extends AsyncTask<Bitmap, Void, File> {
        @Override
        protected File doInBackground(Bitmap... bitmaps) {
            // bitmaps[0] is the crop passed in saveCroppedImage, and the name matches the file
            // LoadImageTask reads, so the saved crop is what the next load shows. A null return
            // means the save failed.
            return BitmapUtils.saveBitmap(CropActivity.this.getApplicationContext(), "image.jpg", bitmaps[0]);
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            progressBar.setVisibility(View.GONE);
            // A null file maps to RESULT_CANCELED, so the caller sees a failed save the same way
            // as a Cancel press.
            setResult(file != null ? RESULT_OK : RESULT_CANCELED);
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
