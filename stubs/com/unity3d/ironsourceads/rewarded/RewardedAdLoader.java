// Stands in for IronSource's bidding API (com.unity3d.ironsourceads.rewarded): loads the rewarded ad of a bid, answered on the main thread.
package com.unity3d.ironsourceads.rewarded;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.AdInfo;
import com.unity3d.mediation.LevelPlay;

public final class RewardedAdLoader {

    private RewardedAdLoader() {
    }

    public static void loadAd(RewardedAdRequest request, RewardedAdLoaderListener listener) {
        IronSourceError error = LevelPlay.takeLoadError();
        LevelPlay.post(() -> {
            if (error != null) listener.onRewardedAdLoadFailed(error);
            else listener.onRewardedAdLoaded(new RewardedAd(new AdInfo(request.instanceId)));
        });
    }
}
