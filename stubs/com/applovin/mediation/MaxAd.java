// Stands in for AppLovin MAX (com.applovin.mediation): a loaded MAX ad and the network that filled it.
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;

public interface MaxAd {
    String getAdUnitId();

    MaxNativeAd getNativeAd();

    double getRevenue();

    String getRevenuePrecision();

    String getNetworkName();

    String getNetworkPlacement();

    String getCreativeId();

    /** The names of the networks MAX tried for this ad, in order. */
    Object getWaterfall();
}
