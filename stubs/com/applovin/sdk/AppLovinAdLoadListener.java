// Stands in for AppLovin's SDK (com.applovin.sdk): the result of an exchange ad load.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
