// Stands in for AppLovin MAX (com.applovin.mediation): the load and display events of a MAX ad. A failed load
// comes with the MaxAd of the unit (no network), which carries the waterfall tried.
package com.applovin.mediation;

public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);

    void onAdLoadFailed(MaxAd ad, MaxError error);

    void onAdDisplayed(MaxAd ad);

    void onAdHidden(MaxAd ad);

    void onAdClicked(MaxAd ad);

    void onAdDisplayFailed(MaxAd ad, MaxError error);
}
