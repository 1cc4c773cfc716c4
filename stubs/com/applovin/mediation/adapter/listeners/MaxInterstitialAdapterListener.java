// Stands in for AppLovin MAX (com.applovin.mediation.adapter.listeners): what an interstitial adapter tells MAX.
package com.applovin.mediation.adapter.listeners;

import android.os.Bundle;

import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxInterstitialAdapterListener {
    void onInterstitialAdLoaded(Bundle extraInfo);

    void onInterstitialAdLoadFailed(MaxAdapterError error);

    void onInterstitialAdDisplayed();

    void onInterstitialAdClicked();

    void onInterstitialAdHidden();

    void onInterstitialAdDisplayFailed(MaxAdapterError error, Bundle extraInfo);
}
