// Stands in for AppLovin's SDK (com.applovin.sdk): the exchange's ad service; fills each zone or bid token load
// with a plain ad, answered on the main thread, unless a test failed the next load.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public final class AppLovinAdService {

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        int code = AppLovinSdk.takeLoadError();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (code != 0) listener.failedToReceiveAd(code);
            else listener.adReceived(new AppLovinAd() {
            });
        });
    }

    public void loadNextAdForAdToken(String adToken, AppLovinAdLoadListener listener) {
        // Ignores the token the SDK loads from.
        loadNextAdForZoneId(null, listener);
    }
}
