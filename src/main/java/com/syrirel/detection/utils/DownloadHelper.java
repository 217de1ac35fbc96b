package com.syrirel.detection.utils;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

public class DownloadHelper {

    /**
     * Returns -1 for a null Uri, otherwise the id from DownloadManager. The file goes to public
     * Downloads under fileName, shows a completion notification and is media-scanned.
     */
    public static long enqueueDownload(DownloadManager downloadManager, Uri imageUri, String fileName){

        long downloadId = -1;
        if (imageUri != null){

            Log.d("IMAGESEARCH", "imageUri: " + imageUri);
            DownloadManager.Request request = new DownloadManager.Request(imageUri);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
            request.setMimeType("image/*");
            downloadId = downloadManager.enqueue(request);
        }

        return downloadId;
    }
}
