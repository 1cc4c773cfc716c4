// Stands in for AppLovin MAX (com.applovin.mediation.nativeAds): the load and click events of a native MAX ad. A
// failed load comes with the MaxAd of the unit (no network).
package com.applovin.mediation.nativeAds;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

public interface MaxNativeAdListener {
    void onNativeAdLoaded(MaxNativeAdView adView, MaxAd ad);

    void onNativeAdLoadFailed(MaxAd ad, MaxError error);

    void onNativeAdClicked(MaxAd ad);
}
