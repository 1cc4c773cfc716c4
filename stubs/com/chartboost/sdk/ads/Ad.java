// Stands in for Chartboost's ads SDK (com.chartboost.sdk.ads): what every ad format offers.
package com.chartboost.sdk.ads;

public interface Ad {

    /** Caches an ad of the location; the callback's onAdLoaded tells the outcome. */
    void cache();

    /** Caches the ad of a bid payload. */
    void cache(String bidResponse);

    void show();

    void clearCache();
}
