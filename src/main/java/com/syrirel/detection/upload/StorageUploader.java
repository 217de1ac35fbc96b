/*
 * Base for image uploaders. The constructor stores the Context, loads default preferences, casts
 * the Context to UploadListener and creates the analytics logger, and subclasses then set
 * storageName and their endpoint fields. create reads "process_list", replaces an unsupported
 * value through nextProcess and saves it, then builds the matching uploader. reportSuccess and
 * reportFailure each log two events: one shared across backends and one prefixed with storageName.
 */
package com.syrirel.detection.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.syrirel.detection.search.BingSearchEngine;
import com.syrirel.detection.search.GoogleSearchEngine;
import com.syrirel.detection.search.SearchEngine;
import com.syrirel.detection.search.TinEyeSearchEngine;
import com.syrirel.detection.search.YandexSearchEngine;
import com.syrirel.detection.utils.AnalyticsLogger;

import java.io.File;

public abstract class StorageUploader {


    public String storageName;
    protected String uploadUrl;
    protected String uploadKey;
    protected Context context;
    protected SharedPreferences preferences;
    /**
     * Set by casting the Context, so a Context that does not implement UploadListener makes the
     * constructor throw ClassCastException.
     */
    protected UploadListener listener;
    protected AnalyticsLogger analytics;

    public StorageUploader(Context context) {
        this.context = context;

        // Subclass constructors overwrite this value, which becomes the prefix of the per-backend
        // analytics events.
        storageName = "Generic BaseStorage";
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        //search engine
        createSearchEngine(context, preferences);
        listener = (UploadListener) context;

        analytics = new AnalyticsLogger(context);
    }

    /**
     * A non-numeric "process_list" value makes parseInt throw NumberFormatException. A process
     * without an uploader is first moved to the next valid one, which is stored. Value 1 picks
     * GoogleUploader, and 0 picks FirebaseUploader.
     */
    public static StorageUploader create(Context context, SharedPreferences preferences) {

        //get process name 
        String processName = preferences.getString("process_list", "0");
        int value = Integer.parseInt(processName);
        // For example, a stored "2" becomes 0 through nextProcess, and "0" is written back so the
        // next read needs no repair.
        if (!isValidProcess(value)) {
            value = nextProcess(value);

            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("process_list", String.valueOf(value));
            // apply writes to disk in the background, while the in-memory preferences already hold
            // the new value for later reads.
            edit.apply();
        }

        switch (value) {
            case 1:
                return new GoogleUploader(context);
            default:
                return new FirebaseUploader(context);
        }

    }

    private static boolean isValidProcess(int process) {
        return process == 0 || process == 1;
    }

    /**
     * Steps to the next valid process: 0 gives 1, and 1 gives 0 because 2, which has no uploader,
     * wraps round to 0.
     */
    public static int nextProcess(int process) {

        int value = process;
        // 2 wraps to 0 instead of stepping to 3. Any other value steps up by one and recurses
        // until isValidProcess accepts it, so -1 gives 0.
        if (process==2){
            value = 0;
        }else {
            value++;
        }

        if (isValidProcess(value))
            return value;
        else {
            return nextProcess(value);
        }

    }

    /**
     * Maps "1" to TinEye, "2" to Yandex and "3" to Bing, and anything else, including a missing
     * key, to Google.
     */
    public static SearchEngine createSearchEngine(Context context, SharedPreferences preferences) {

        //get search engine name
        String engine = preferences.getString("search_engine_list", "0");
        switch (engine) {
            case "1":
                return new TinEyeSearchEngine(context);
            case "2":
                return new YandexSearchEngine(context);
            case "3":
                return new BingSearchEngine(context);
            default:
                return new GoogleSearchEngine(context);

        }
    }

    public void reportFailure(){
        analytics.logFailure(AnalyticsLogger.EventCategories.uploadingStatus);
        // With storageName "Google" this logs "Google Uploading Status", a per-backend event
        // alongside the shared one.
        analytics.logFailure(storageName+" "+AnalyticsLogger.EventCategories.uploadingStatus);
    }

    public void reportSuccess(){
        analytics.logSuccess(AnalyticsLogger.EventCategories.uploadingStatus);
        analytics.logSuccess(storageName+" "+AnalyticsLogger.EventCategories.uploadingStatus);
    }

    /**
     * The base versions do nothing, and FirebaseUploader calls them through super before its own
     * work.
     */
    public void uploadUri(Uri uri){
        //do nothing
    }

    public void uploadFile(File file){
        //do nothing
    }
}
