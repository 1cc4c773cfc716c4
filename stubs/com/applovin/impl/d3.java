// Stands in for AppLovin MAX's internals (com.applovin.impl.d3): a native MAX ad with its assets and the flags of
// its view tracking (impression counted, ad destroyed).
package com.applovin.impl;

import com.applovin.mediation.nativeAds.MaxNativeAd;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class d3 extends y2 {

    private final MaxNativeAd nativeAd;
    private final AtomicBoolean impressionCounted = new AtomicBoolean();
    private final AtomicBoolean destroyed = new AtomicBoolean();

    public d3(String adUnitId, String networkName, String networkPlacement, String adapterClassName,
              double revenue, String revenuePrecision, List<String> waterfall, MaxNativeAd nativeAd) {
        super(adUnitId, networkName, networkPlacement, adapterClassName, revenue, revenuePrecision, waterfall);
        this.nativeAd = nativeAd;
    }

    @Override
    public MaxNativeAd getNativeAd() {
        return destroyed.get() ? null : nativeAd;
    }

    /** Whether the impression has been counted. */
    public AtomicBoolean v0() {
        return impressionCounted;
    }

    /** Whether the ad was destroyed. */
    public AtomicBoolean u0() {
        return destroyed;
    }
}
