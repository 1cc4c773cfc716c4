// Stands in for AppLovin's SDK (com.applovin.adview): shows an exchange interstitial as a full-screen dialog in the
// activity last resumed.
package com.applovin.adview;

import com.velvovik.stubs.AdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAdDialog {

    private AppLovinAdClickListener clickListener;
    private AppLovinAdDisplayListener displayListener;

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        AdDialog.show(AppLovinSdk.getActivity(), "AppLovin interstitial ad",
                () -> clickListener.adClicked(ad), () -> displayListener.adHidden(ad));
        displayListener.adDisplayed(ad);
    }
}
