// Stands in for Chartboost's ads SDK (com.chartboost.sdk): its start entry point, the activity ads show in,
// plus static hooks for tests.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;

import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.ShowError;
import com.velvovik.stubs.ResumedActivity;

public final class Chartboost {

    public interface StartCallback {
        void onStartCompleted();
    }

    private static volatile String appId;
    private static volatile Context appContext;
    private static volatile ResumedActivity activity;
    private static CacheError.Code nextCacheError;
    private static ShowError.Code nextShowError;

    private Chartboost() {
    }

    /**
     * Starts the session with the app id. Ads show in the activity given here or the last one
     * resumed since.
     */
    public static void startWithAppId(Context context, String appId, StartCallback callback) {
        appContext = context.getApplicationContext();
        activity = new ResumedActivity(context);
        Chartboost.appId = appId;
        if (callback != null) callback.onStartCompleted();
    }

    public static boolean isSdkStarted() {
        return appId != null;
    }

    /** The app id the session was started with, or null before start. */
    public static String getAppId() {
        return appId;
    }

    /** Test hook: the next cache fails with this code. */
    public static synchronized void failNextCache(CacheError.Code code) {
        nextCacheError = code;
    }

    /** Test hook: the next show fails with this code. */
    public static synchronized void failNextShow(ShowError.Code code) {
        nextShowError = code;
    }

    /** Test hook: back to the state before start, with no pending failures. */
    public static synchronized void reset() {
        appId = null;
        appContext = null;
        activity = null;
        nextCacheError = null;
        nextShowError = null;
    }

    /** The activity ads show in; used by the stand-in's ads. */
    public static Activity getActivity() {
        ResumedActivity activity = Chartboost.activity;
        return activity == null ? null : activity.get();
    }

    /** The pending cache failure, if any; used by the stand-in's ads. */
    public static synchronized CacheError.Code takeCacheError() {
        CacheError.Code code = nextCacheError;
        nextCacheError = null;
        return code;
    }

    /** The pending show failure, if any; used by the stand-in's ads. */
    public static synchronized ShowError.Code takeShowError() {
        ShowError.Code code = nextShowError;
        nextShowError = null;
        return code;
    }
}
