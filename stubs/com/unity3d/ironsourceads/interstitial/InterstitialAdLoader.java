// Stands in for IronSource's bidding API (com.unity3d.ironsourceads.interstitial): loads the interstitial ad of a bid, answered on the main thread.
package com.unity3d.ironsourceads.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.AdInfo;
import com.unity3d.mediation.LevelPlay;

public final class InterstitialAdLoader {

    private InterstitialAdLoader() {
    }

    public static void loadAd(InterstitialAdRequest request, InterstitialAdLoaderListener listener) {
        IronSourceError error = LevelPlay.takeLoadError();
        LevelPlay.post(() -> {
            if (error != null) listener.onInterstitialAdLoadFailed(error);
            else listener.onInterstitialAdLoaded(new InterstitialAd(new AdInfo(request.instanceId)));
        });
    }
}
