// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): tells Google's mediation that an adapter is initialised.
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback {
    /**
     * Lacks Google's onInitializationFailed.
     */
    void onInitializationSucceeded();
}
