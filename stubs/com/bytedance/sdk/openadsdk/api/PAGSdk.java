// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api): its init entry point, plus static hooks for tests.
package com.bytedance.sdk.openadsdk.api;

import android.content.Context;

import com.bytedance.sdk.openadsdk.api.init.PAGConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PAGSdk {

    public interface InitCallback {
        void success();
    }

    /** Load error codes of the stand-in. */
    public static final int ERROR_NOT_INITIALIZED = 10000;
    public static final int ERROR_NO_FILL = 20001;

    private static volatile String appId;
    private static volatile Context appContext;
    private static Integer nextErrorCode;
    private static String nextErrorMessage;
    private static final Map<String, Double> bidPrices = new ConcurrentHashMap<>();

    /** Test hook: the auction outcomes told to the stand-in's ads, e.g. "win 1.6" or "loss 0.0 102 bigo". */
    public static final List<String> notices = new CopyOnWriteArrayList<>();

    private PAGSdk() {
    }

    /** Records the app id; the SDK counts as initialised from then on. */
    public static void init(Context context, String appId, InitCallback callback) {
        appContext = context.getApplicationContext();
        PAGSdk.appId = appId;
        if (callback != null) callback.success();
    }

    public static boolean isInitSuccess() {
        return appId != null;
    }

    /** The app id the SDK was initialised with, or null before init. */
    public static String getAppId() {
        return appId;
    }

    /** Test hook: the next load fails with this code and message. */
    public static synchronized void failNextLoad(int code, String message) {
        nextErrorCode = code;
        nextErrorMessage = message;
    }

    /** Test hook: the placement bids; its ads carry this price (USD per thousand). */
    public static void setBidPrice(String placementId, double price) {
        bidPrices.put(placementId, price);
    }

    /** Test hook: back to the state before init, with no pending failures, bidding placements or notices. */
    public static synchronized void reset() {
        appId = null;
        appContext = null;
        nextErrorCode = null;
        nextErrorMessage = null;
        bidPrices.clear();
        notices.clear();
        PAGConfig.setUserData(null);
    }

    static Context getContext() {
        return appContext;
    }

    static Double bidPrice(String placementId) {
        return bidPrices.get(placementId);
    }

    // The pending load error as {code, message}, or null.
    static synchronized Object[] takeLoadError() {
        if (nextErrorCode == null) return null;
        Object[] error = {nextErrorCode, nextErrorMessage};
        nextErrorCode = null;
        nextErrorMessage = null;
        return error;
    }
}
