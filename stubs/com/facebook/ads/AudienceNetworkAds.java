// Stands in for Meta's Audience Network SDK (com.facebook.ads): its init entry point, plus static hooks for tests.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {

    public interface InitListener {
        void onInitialized();
    }

    private static volatile Context appContext;
    private static AdError nextLoadError;

    private AudienceNetworkAds() {
    }

    /** The SDK counts as initialised from then on. */
    public static void initialize(Context context, InitListener listener) {
        appContext = context.getApplicationContext();
        // The listener runs at once here; the real SDK initialises asynchronously.
        if (listener != null) listener.onInitialized();
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

    /** Test hook: the next load fails with this error. */
    public static synchronized void failNextLoad(AdError error) {
        nextLoadError = error;
    }

    /** Test hook: back to the state before init, with no pending failure. */
    public static synchronized void reset() {
        appContext = null;
        nextLoadError = null;
    }

    static synchronized AdError takeLoadError() {
        AdError error = nextLoadError;
        nextLoadError = null;
        return error;
    }
}
