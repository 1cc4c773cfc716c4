// Stands in for AppLovin's SDK (com.applovin.sdk): an exchange ad was clicked.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
