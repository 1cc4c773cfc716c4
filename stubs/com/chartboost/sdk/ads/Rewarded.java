// Stands in for Chartboost's ads SDK (com.chartboost.sdk.ads): a rewarded ad of a location; closing it earns
// the reward.
package com.chartboost.sdk.ads;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.RewardEvent;

public class Rewarded extends FullscreenAd {

    private final RewardedCallback callback;

    public Rewarded(String location, RewardedCallback callback, Mediation mediation) {
        super(location, callback, "Rewarded ad");
        this.callback = callback;
    }

    @Override
    void onClosed(String adId) {
        callback.onRewardEarned(new RewardEvent(adId));
    }
}
