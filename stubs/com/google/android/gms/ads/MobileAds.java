// Stands in for Google Mobile Ads (com.google.android.gms.ads): its init entry point, plus the test hook that sets an ad unit's mediation group.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;

public final class MobileAds {

    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    private MobileAds() {
    }

    /**
     * Calls back at once, with no InitializationStatus as Google's listener receives.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete();
    }

    /**
     * Test hook: loads of the ad unit go first to the adapter class, with these server parameters
     * (also its credentials); when it fails, Google's own ad serves if [ownAdsFollow], else the
     * load fails with the adapter's error.
     */
    public static void setMediationGroup(String adUnitId, String adapterClassName, Bundle serverParameters,
                                         boolean ownAdsFollow) {
        MediationHost.groups.put(adUnitId, new MediationHost.Group(adapterClassName, serverParameters, ownAdsFollow));
    }

    /** Test hook: no ad unit has a mediation group. */
    public static void reset() {
        MediationHost.groups.clear();
    }
}
