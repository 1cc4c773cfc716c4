// Stands in for InMobi's ads SDK (com.inmobi.sdk): its init entry point, plus static hooks for tests.
package com.inmobi.sdk;

import android.content.Context;

import com.inmobi.ads.InMobiAdRequestStatus;

public final class InMobiSdk {

    public interface SdkInitializationListener {
        /** Null on success. */
        void onInitializationComplete(Error error);
    }

    private static volatile String accountId;
    private static InMobiAdRequestStatus nextLoadError;

    private InMobiSdk() {
    }

    /** Records the account id; the SDK counts as initialised from then on. */
    public static void init(Context context, String accountId, SdkInitializationListener listener) {
        InMobiSdk.accountId = accountId;
        // Always reports success, even for a null id; the real SDK can pass an Error.
        if (listener != null) listener.onInitializationComplete(null);
    }

    public static boolean isSDKInitialized() {
        return accountId != null;
    }

    /** Test hook: the next load (or preload) fails with this status. */
    public static synchronized void failNextLoad(InMobiAdRequestStatus status) {
        nextLoadError = status;
    }

    /** Test hook: back to the state before init, with no pending failure. */
    public static synchronized void reset() {
        accountId = null;
        nextLoadError = null;
    }

    /** For the stand-in's ads: the failure of the load that starts now, if any. */
    public static synchronized InMobiAdRequestStatus takeLoadError() {
        InMobiAdRequestStatus error = nextLoadError;
        nextLoadError = null;
        if (error == null && accountId == null) {
            error = new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR, "InMobi SDK is not initialized");
        }
        return error;
    }
}
