// Stands in for DT Exchange's ads SDK (com.fyber.inneractive.sdk.external): its init entry point, plus static hooks for tests.
package com.fyber.inneractive.sdk.external;

import android.content.Context;

public final class InneractiveAdManager {

    public interface InitListener {
        void onInitialized();
    }

    private static volatile String appId;
    private static volatile Context appContext;
    private static InneractiveErrorCode nextLoadError;
    private static String nextShowError;
    private static volatile ImpressionData.Pricing pricing;

    private InneractiveAdManager() {
    }

    /** Records the app id; the SDK counts as initialised from then on. */
    public static void initialize(Context context, String appId, InitListener listener) {
        appContext = context.getApplicationContext();
        InneractiveAdManager.appId = appId;
        // The listener runs at once without a status; the real SDK reports an init status.
        if (listener != null) listener.onInitialized();
    }

    public static boolean isInitialized() {
        return appId != null;
    }

    /** The app id the SDK was initialised with, or null before init. */
    public static String getAppId() {
        return appId;
    }

    /** Test hook: the next ad request fails with this code. */
    public static synchronized void failNextLoad(InneractiveErrorCode code) {
        nextLoadError = code;
    }

    /** Test hook: the next show enters the error state with this message. */
    public static synchronized void failNextShow(String message) {
        nextShowError = message;
    }

    /** Test hook: impressions from now on carry this price per thousand (null: no price). */
    public static void setImpressionPricing(Double value, String currency) {
        pricing = value == null ? null : new ImpressionData.Pricing(value, currency);
    }

    /** Test hook: back to the state before init, with no pending failures and no pricing. */
    public static synchronized void reset() {
        appId = null;
        appContext = null;
        nextLoadError = null;
        nextShowError = null;
        pricing = null;
    }

    static Context getContext() {
        return appContext;
    }

    static ImpressionData.Pricing getPricing() {
        return pricing;
    }

    static synchronized InneractiveErrorCode takeLoadError() {
        InneractiveErrorCode code = nextLoadError;
        nextLoadError = null;
        return code;
    }

    static synchronized String takeShowError() {
        String message = nextShowError;
        nextShowError = null;
        return message;
    }
}
