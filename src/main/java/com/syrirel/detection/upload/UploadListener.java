/*
 * Receives an uploader's image URL, error message or progress in whole percent.
 */
package com.syrirel.detection.upload;

public interface UploadListener {

    void onSuccess(String url);
    void onError(String msg);
    void onProgress(int progress);
}
