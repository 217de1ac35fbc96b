/*
 * Wraps Firebase Analytics so that every event goes out as SELECT_CONTENT, with the category in
 * CONTENT_TYPE and the action in ITEM_ID. EventCategories and EventActions hold the shared label
 * strings. logSuccess, logFailure, logError and logException each fix one of the two fields and
 * pass through logEvent.
 */
package com.syrirel.detection.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    /**
     * Obtained from FirebaseAnalytics.getInstance, which returns the app-wide instance.
     */
    FirebaseAnalytics firebaseAnalytics;


    public AnalyticsLogger(Context context) {

        //Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Category labels, and StorageUploader prefixes uploadingStatus with the backend name to form
     * per-backend categories.
     */
    public static class EventCategories {
        public static String uploadingStatus = "Uploading Status";
        public static String billingStatus = "Billing Status";
        public static String billingError = "Billing Error";
        public static String appException = "App Exception";
        public static String appFeature = "App Feature";
        public static String searchMode = "Search Mode";
        public static String userRating = "User Rating";
        public static String browserAction = "Browser Action";
        public static String error = "Error";
    }

    public static class EventActions {
        public static String success = "Success";
        public static String failure = "Failure";
        public static String billingInitialize = "Billing Initialize";
        public static String prepareImageFile = "Prepare Image File";
        public static String bitmapCrop = "Bitmap Crop";
        public static String browserNullUrl = "Browser Null Url";
        public static String fileChooserActivity="File Chooser Activity";
        public static String imagePickActivity="Image Pick Activity";
        public static String imageNotReadable="Image not Readable";
    }

    public void logEvent(String event, String action) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, event);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void logSuccess(String event){
        logEvent(event, EventActions.success);
    }
    public void logFailure(String event){
        logEvent(event, EventActions.failure);
    }
    /**
     * The free-form message becomes the ITEM_ID, so logError("timeout") sends category "Error"
     * with item "timeout".
     */
    public void logError(String msg){
        logEvent(EventCategories.error,  msg);
    }
    public void logException(String id){
        logEvent(EventCategories.appException, id);
    }

}
