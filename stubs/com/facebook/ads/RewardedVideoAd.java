// Stands in for Meta's Audience Network SDK (com.facebook.ads): a rewarded video; closing it counts as watched to the end.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullScreenAd {

    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId, "Rewarded video ad");
    }

    public LoadAdConfig<RewardedVideoAdListener> buildLoadAdConfig() {
        return new LoadAdConfig<>();
    }

    public void loadAd(LoadAdConfig<RewardedVideoAdListener> config) {
        load(config);
    }

    @Override
    void onDisplayed() {
        listener.onLoggingImpression(this);
    }

    @Override
    void onClosed() {
        RewardedVideoAdListener listener = (RewardedVideoAdListener) this.listener;
        listener.onRewardedVideoCompleted();
        listener.onRewardedVideoClosed();
    }
}
