// Stands in for AppLovin's SDK (com.applovin.sdk): an exchange ad was displayed or hidden.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
