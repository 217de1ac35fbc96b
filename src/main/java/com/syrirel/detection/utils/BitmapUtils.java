/*
 * Loads a picked image at reduced size and writes bitmaps as JPEG files in the app cache.
 * decodeBitmap first calls computeSampleSize, which reads only the image bounds and sets a
 * power-of-two inSampleSize on the shared Options. It then decodes the full stream with those
 * options. saveBitmap compresses at quality 50 and returns the written file, or null on failure.
 */
package com.syrirel.detection.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BitmapUtils {
    public static Bitmap decodeBitmap(Context c, Uri selectedImage) {

        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
        // This must run first, because it leaves inJustDecodeBounds true and the decode below
        // resets it before reading pixels.
        computeSampleSize(c, selectedImage, metrics, scaleOptions);

        try {
            scaleOptions.inJustDecodeBounds = false;
            ContentResolver cr = c.getContentResolver();
            InputStream in = cr.openInputStream(selectedImage);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, scaleOptions);
            in.close();
            return bitmap;
        }
        catch (Exception ex) {
            // Any failure, such as a Uri that cannot be opened, yields null instead of throwing.
            return null;
        }
    }

    public static File saveBitmap(Context c, String fileName, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 50 out of 100, and the whole JPEG is held in memory before it is written.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();

        File imgFile = new File(c.getCacheDir(), fileName);

        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(imgFile, false);
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            // Returning null tells the caller that the write failed.
            imgFile = null;
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception ignored) {
            }
        }

        return imgFile;
    }

    private static void computeSampleSize(Context c, Uri selectedImage, DisplayMetrics metrics, BitmapFactory.Options scaleOptions) {

        int scale = 1;
        scaleOptions.inJustDecodeBounds = true;
        ContentResolver cr = c.getContentResolver();
        try {
            ParcelFileDescriptor parcelFileDescriptor = cr.openFileDescriptor(selectedImage, "r");
            if (null != parcelFileDescriptor)
            {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                // With inJustDecodeBounds set, this fills outWidth and outHeight without
                // allocating pixels.
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, scaleOptions);
                parcelFileDescriptor.close();
            }

            // An image that fits within the screen keeps scale 1 and decodes at full size.
            if (scaleOptions.outHeight > metrics.heightPixels || scaleOptions.outWidth > metrics.widthPixels) {
                int halfHeight = scaleOptions.outHeight / 2;
                int halfWidth = scaleOptions.outWidth / 2;

                boolean scaled = false;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger than the requested height and width.
                while ((halfHeight / scale) > metrics.heightPixels && (halfWidth / scale) > metrics.widthPixels) {
                    scale *= 2;
                    scaled = true;
                }

                // For a 4000x3000 image on a 1080x1920 screen, the halves are 2000 and 1500. Since
                // 1500 is not above 1920, the loop never runs and scale becomes 2.
                if (!scaled) scale = 2;
            }

            // Reached only when nothing threw, and after an exception inSampleSize stays at its
            // default and the image decodes unscaled.
            scaleOptions.inSampleSize = scale;
        } catch (Exception ignored) {
        }
    }
}
