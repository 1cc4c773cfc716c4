// Stands in for IronSource's bidding API (com.unity3d.ironsourceads.banner): loads the banner of a bid, answered on the main thread.
package com.unity3d.ironsourceads.banner;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.AdInfo;
import com.unity3d.mediation.LevelPlay;

public final class BannerAdLoader {

    private BannerAdLoader() {
    }

    public static void loadAd(BannerAdRequest request, BannerAdLoaderListener listener) {
        IronSourceError error = LevelPlay.takeLoadError();
        LevelPlay.post(() -> {
            if (error != null) listener.onBannerAdLoadFailed(error);
            else listener.onBannerAdLoaded(new BannerAdView(request.context, new AdInfo(request.instanceId)));
        });
    }
}
