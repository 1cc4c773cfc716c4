// Stands in for Meta's Audience Network SDK (com.facebook.ads): an interstitial ad.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullScreenAd {

    public InterstitialAd(Context context, String placementId) {
        super(context, placementId, "Interstitial ad");
    }

    public LoadAdConfig<InterstitialAdListener> buildLoadAdConfig() {
        return new LoadAdConfig<>();
    }

    public void loadAd(LoadAdConfig<InterstitialAdListener> config) {
        // The config's bid is never read in this stub, unlike Audience Network, which serves the
        // ad the bid names.
        load(config);
    }

    @Override
    void onDisplayed() {
        InterstitialAdListener listener = (InterstitialAdListener) this.listener;
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
    }

    @Override
    void onClosed() {
        ((InterstitialAdListener) listener).onInterstitialDismissed(this);
    }
}
