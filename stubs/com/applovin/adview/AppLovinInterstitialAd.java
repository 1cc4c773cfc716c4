// Stands in for AppLovin's SDK (com.applovin.adview): creates the dialog an exchange interstitial shows in.
package com.applovin.adview;

public final class AppLovinInterstitialAd {

    private AppLovinInterstitialAd() {
    }

    public static AppLovinInterstitialAdDialog create() {
        return new AppLovinInterstitialAdDialog();
    }
}
